/*
 * Reads the input as an org.json JSONObject, either taken as it is or deserialised from a String,
 * and serves its key set, its size and its values by String key to the key-template checks.
 */
package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;
import java.util.Set;

import org.json.JSONObject;

public class JSONObjectTemplateValidator extends KeyValueTemplateValidator {

    JSONObject jsonObject;

    public JSONObjectTemplateValidator(ValueRule rule, Object input) {
	super(rule, input);
    }

    @Override
    protected Set<String> getKeys() {
	// Needs jsonObject already parsed. compare reaches this only after computeCollectionSize has
	// run parse.
	return this.jsonObject.keySet();
    }

    @Override
    public TypeDefinition getParsedObject() throws ParseException {
	if (jsonObject == null) {
	    parse();
	}
	return null;
    }

    @Override
    protected void parse() throws ParseException {
	if (input instanceof JSONObject) {
	    jsonObject = (JSONObject) input;
	} else if (input instanceof String) {
	    try {
		// A malformed JSON string surfaces as a ParseException with ERROR_INPUT_PARSING_FAILED,
		// with the IOException kept as the cause.
		jsonObject = JSONFactory.library().desJSONObject((String) input);
	    } catch (IOException e) {
		throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
	    }
	}
    }

    @Override
    protected Object getObject(Object key) {
	return jsonObject.get((String) key);
    }

    @Override
    protected int computeCollectionSize() throws ParseException {
	if (jsonObject == null) {
	    parse();
	}
	// length() is the number of keys, and the parent compare checks it against the template's max
	// size.
	return this.jsonObject.length();
    }
}
