/*
 * Value validator whose input is a key/value pair. A key/value definition is used as it is, and a
 * Map.Entry is wrapped as a KeyValuePair, parsed lazily on the first getParsedObject call.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;

import java.util.Map;

public class KeyValuePairValidator extends ValueValidator {

	private KeyValuePairDefinition keyValuePairDef;
	
	public KeyValuePairValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	/**
	 * Other input types leave keyValuePairDef null, so parse is attempted again on each
	 * getParsedObject call.
	 */
	protected void parse() throws ParseException
	{
		if (this.input instanceof KeyValuePairDefinition) {
			keyValuePairDef = (KeyValuePairDefinition) this.input;
		} else if (this.input instanceof Map.Entry) {
			Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) this.input;
			keyValuePairDef = new KeyValuePair(entry.getKey(), entry.getValue());
		}
	}	

	public KeyValuePairDefinition getParsedObject() throws ParseException
	{
		if(keyValuePairDef == null)
		{
			parse();
		}
		return keyValuePairDef;
	}



}
