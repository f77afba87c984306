/*
 * Validates a JSON array given either as a JSONArray or as a JSON string deserialised through
 * JSONFactory, caching the parsed array for the size check and for item access by index.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;

import org.json.JSONArray;

/**
 * <h1>JSONArrayValidator</h1>
 * <p>
 * This class performs validation for JSONArray Object.
 * </p>
 * 
 * 
 */

public class JSONArrayValidator extends ArrayValidator {
	
	JSONArray jsonArray;

	public JSONArrayValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
	}
	
	
	@Override
	protected void parse() throws ParseException {
		if(input instanceof JSONArray) {
			this.jsonArray = (JSONArray) this.input;			
		}else if(this.input instanceof String) {
			try {
				this.jsonArray = JSONFactory.library().desJSONArray(((String) this.input));
			} catch (IOException e) {
				// An IOException from deserialising the string is rethrown as a ParseException
				// with it as cause; inputs of any other type leave the array null.
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
			}
		}
	}
	
	
	public JSONArray getJSONArray()throws ParseException {
		if(this.jsonArray == null) {
			parse();
		}
		return this.jsonArray;
	}
	
	@Override
	protected Object getParsedObject() throws ParseException {
		return getJSONArray();
	}
	
	@Override
	protected int computeCollectionSize() throws ParseException {
		// The size is the array's element count, parsing first on first use.
		return getJSONArray().length();
	}
	
	@Override
	protected Object getObject(Integer index) {
		// Reads the field directly, so the array must already be parsed; org.json throws
		// JSONException when the index has no value.
		return jsonArray.get(index);
	}
}
