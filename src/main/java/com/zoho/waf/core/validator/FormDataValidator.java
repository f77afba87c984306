/*
 * Exposes a FormDataDefinition input as the parsed object that the inherited value-rule validation
 * works on.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.FormDataDefinition;

public class FormDataValidator extends ValueValidator {
	
	private FormDataDefinition formDataDefinition;
	

	public FormDataValidator(ValueRule rule, Object input) {
		super(rule, input);
		// A non-null input that is not a FormDataDefinition throws ClassCastException at
		// construction.
		this.formDataDefinition = (FormDataDefinition) input;
	}

	@Override
	protected void parse() throws ParseException {
		if(input instanceof FormDataDefinition) {
			this.formDataDefinition = (FormDataDefinition) input;
		}
	}

	@Override
	public FormDataDefinition getParsedObject() throws ParseException {
		// Returns the constructor's value; when set, parse reassigns it from the same input, and a
		// null field comes back null.
		if(this.formDataDefinition != null) {
			parse();
		}
		return this.formDataDefinition;
	}
	
}
