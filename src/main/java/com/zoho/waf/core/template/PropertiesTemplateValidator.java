/*
 * Validates Java properties text against a KeyValueTemplate. It loads the input String into a
 * Properties object and exposes its property names, values and entry count to the key-value
 * checks.
 */
package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.TypeDefinition;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;
import java.util.Set;

public class PropertiesTemplateValidator extends KeyValueTemplateValidator {

    private Properties properties;

    public PropertiesTemplateValidator(ValueRule rule, Object input) {
	super(rule, input);
    }

    @Override
    protected void parse() throws ParseException {
	try {
	    if (input instanceof String) {
		properties = new Properties();
		// Properties.load reads line-oriented key=value or key:value text. An IOException from the
		// reader becomes a ParseException with ERROR_INPUT_PARSING_FAILED, with the IOException
		// chained as its cause.
		properties.load(new StringReader((String) input));
	    }
	} catch (IOException e) {
	    throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED).setCause(e);
	}
    }

    @Override
    public TypeDefinition getParsedObject() throws ParseException {
	if (properties == null) {
	    parse();
	}
	return null;
    }

    @Override
    protected Set<String> getKeys() {
	// stringPropertyNames includes only entries whose key and value are both strings.
	return properties.stringPropertyNames();
    }

    @Override
    protected Object getObject(Object key) {
	return properties.getProperty((String) key);
    }

    @Override
    protected int computeCollectionSize() throws ParseException {
	if (properties == null) {
	    parse();
	}
	// size() counts every entry, and the parent compares it with the template's max size.
	return this.properties.size();
    }
}
