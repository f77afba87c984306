/*
 * Validates a JSON object given either as a JSONObject or as a JSON string deserialised through
 * JSONFactory; the parsed object is cached and handed to the inherited map validation as its keys
 * and their values.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;
import java.util.Set;

import org.json.JSONObject;

/**
 * <h1>JSONObjectValidator</h1>
 * <p>
 * This class performs validation for JSONObject class.
 * </p> 
 * 
 * 
 */
public class JSONObjectValidator extends MapValidator {
	
	JSONObject jsonObject;
	
	public JSONObjectValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
	}
	
	@Override
	protected void parse() throws ParseException {
		if(input instanceof JSONObject) {
			this.jsonObject = (JSONObject) this.input;	
		} else if(this.input instanceof String) {
			try {
				this.jsonObject = JSONFactory.library().desJSONObject(((String) this.input));
			} catch (IOException e) {
				// An IOException from deserialising the string is rethrown as a ParseException
				// with it as cause; other input types leave the object null.
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
			}
		}
	}
    
	@Override
	protected Object getParsedObject() throws ParseException {
		return getJSONObject();
	}
	

	public JSONObject getJSONObject() throws ParseException {
		if(this.jsonObject == null) {
			parse();
		}
		return this.jsonObject;
	}
	
	@Override
	protected int computeCollectionSize() throws ParseException {
		// The size counts the object's keys.
		return getJSONObject().length();
	}
	
	@Override
	protected Set<?> getKeys() {
		// Uses the field directly, so getJSONObject must have parsed it first.
		return this.jsonObject.keySet();
	}
	
	@Override
	protected Object getObject(Object key) {
		// Keys must be Strings, else the cast throws ClassCastException; org.json throws
		// JSONException for a key the object does not hold.
		return this.jsonObject.get((String) key);
	}
	
}
