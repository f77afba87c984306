/*
 * Validates text in Java properties format as a map collection. The string input is loaded into a
 * Properties object on first use. The key and value hooks then read through the Properties
 * accessors instead of the inherited map.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Set;

public class PropertiesValidator extends MapValidator {
	
	private Properties properties;
	public PropertiesValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
	}
	
	@Override
	protected void parse() throws ParseException {
		try {
			// Non-String input leaves properties null. An I/O failure while loading becomes
			// ERROR_INPUT_PARSING_FAILED.
			if(this.input instanceof String){
				properties = new Properties();
				properties.load(new StringReader((String)input));
			}
		} catch (IOException e) {
			throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED).setCause(e);
		}
	}
	
	protected Object getParsedObject() throws ParseException{
		return getProperties();
	}
	
	public Properties getProperties() throws ParseException {
		if (properties == null) {
			parse();
		}
		return properties;
	}
	
	@Override
	protected int computeCollectionSize() throws ParseException {
		return getProperties().size();
	}
	
	/**
	 * stringPropertyNames returns only entries whose key and value are both strings.
	 */
	protected Set<?> getKeys() {
		return properties.stringPropertyNames();
	}
	
	protected Object getObject(Object key) {
		return properties.getProperty((String)key);
	}
	
	
}
