/*
 * Holds a DiskFileDefinition input (or null) as the parsed object that the inherited file and
 * value-rule checks work on.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.DiskFileDefinition;

/**
 * This class is responsible validation of disk file against the given rule.
 *
 */
public class DiskFileValidator extends FileValidator {
	
	
	private DiskFileDefinition fileDefinition;
	
	
	public DiskFileValidator(ValueRule rule, Object input) {
		super(rule, input);
		// A non-null input of any other type fails this cast with a ClassCastException, so
		// construction fails.
		this.fileDefinition = (DiskFileDefinition) input;
	}
	
	
	@Override
	protected void parse() throws ParseException {
		if(input instanceof DiskFileDefinition) {
			this.fileDefinition = (DiskFileDefinition) input;
		}
	}
	
	
	@Override
	public DiskFileDefinition getParsedObject() throws ParseException {
		// Returns the value cast in the constructor; when it is set, parse reassigns it from the
		// same input, and a null field is returned as null.
		if(this.fileDefinition != null) {
			parse();
		}
		return this.fileDefinition;
	}
}
