/*
 * Reads the input as an org.json JSONArray, either taken as it is or deserialised from a String,
 * and serves its length and its elements by Integer index to the index-template checks.
 */
package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;

import org.json.JSONArray;

public class JSONArrayTemplateValidator extends IndexValueTemplateValidator {

    JSONArray jsonArray;

    public JSONArrayTemplateValidator(ValueRule rule, Object input) {
	super(rule, input);
    }

    @Override
    protected void parse() throws ParseException {
	if (input instanceof JSONArray) {
	    jsonArray = (JSONArray) input;
	} else if (input instanceof String) {
	    try {
		// A malformed JSON string surfaces as a ParseException with ERROR_INPUT_PARSING_FAILED,
		// with the IOException kept as the cause.
		jsonArray = JSONFactory.library().desJSONArray((String) input);
	    } catch (IOException e) {
		throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, e);
	    }
	}

    }

    @Override
    public TypeDefinition getParsedObject() throws ParseException {
	if (jsonArray == null) {
	    parse();
	}
	return null;
    }

    @Override
    protected int computeCollectionSize() throws ParseException {
	// Parses lazily, so the size check that compare runs first fills jsonArray before getObject is
	// called.
	if (jsonArray == null) {
	    parse();
	}
	return jsonArray.length();
    }

    @Override
    protected Object getObject(Object index) {
	// The index must be an Integer; compare passes its loop counter, boxed.
	return this.jsonArray.get((Integer) index);
    }

}
