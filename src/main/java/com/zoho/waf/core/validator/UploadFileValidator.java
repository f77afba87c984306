/*
 * Validator for uploaded files that uses the input itself, cast to UploadedFileDefinition, as the
 * parsed object.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.UploadedFileDefinition;

public class UploadFileValidator extends FileValidator {

	private UploadedFileDefinition fileDefinition;
	
	public UploadFileValidator(ValueRule rule, Object input) {
		super(rule, input);
		// The cast runs at construction, so a non-null input of any other type throws
		// ClassCastException here.
		fileDefinition  = (UploadedFileDefinition)input;
	}

	@Override
	protected void parse() throws ParseException {
		if (input instanceof UploadedFileDefinition) {
			fileDefinition = (UploadedFileDefinition) input;
		}
	}

	@Override
	public UploadedFileDefinition getParsedObject() throws ParseException {
		if(fileDefinition != null) {
			parse();
		}
		return fileDefinition;
	}

}
