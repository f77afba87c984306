/*
 * Exposes an HttpResponseDefinition input as the parsed object for the inherited value-rule
 * checks.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

public class HttpResponseValidator extends ValueValidator {
	
	private HttpResponseDefinition responseDefinition;

	public HttpResponseValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		// Any other input type, including null, leaves the field null.
		if(input instanceof HttpResponseDefinition) {
			this.responseDefinition = (HttpResponseDefinition) input;
		}
	}

	@Override
	public HttpResponseDefinition getParsedObject() throws ParseException {
		// Caches the first successful parse; while the field stays null, each call parses again
		// and returns null.
		if(this.responseDefinition == null) {
			parse();
		}
		return this.responseDefinition;
	}
	
}
