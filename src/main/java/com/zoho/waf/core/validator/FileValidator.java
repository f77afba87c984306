/*
 * Exposes a FileDefinition input as the parsed object that the inherited value-rule validation
 * works on.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.FileDefinition;

public class FileValidator extends ValueValidator {
	
	private FileDefinition fileDefinition;

	public FileValidator(ValueRule rule, Object input) {
		super(rule, input);
		// A non-null input that is not a FileDefinition throws ClassCastException here.
		this.fileDefinition = (FileDefinition) input;
	}

	@Override
	protected void parse() throws ParseException {
		if(input instanceof FileDefinition) {
			this.fileDefinition = (FileDefinition) input;
		}
	}

	@Override
	public FileDefinition getParsedObject() throws ParseException {
		// Returns the value cast in the constructor; when set, parse reassigns it from the same
		// input, and null is returned as is.
		if(this.fileDefinition != null) {
			parse();
		}
		return this.fileDefinition;
	}
	
}
