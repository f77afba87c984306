/*
 * Exposes an HttpRequestDefinition input as the parsed object for the inherited value-rule checks.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

public class HttpRequestValidator extends ValueValidator {
	
	private HttpRequestDefinition requestDefinition;

	public HttpRequestValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		// Any other input type, including null, leaves the field null.
		if(input instanceof HttpRequestDefinition) {
			this.requestDefinition = (HttpRequestDefinition) input;
		}
	}

	@Override
	public HttpRequestDefinition getParsedObject() throws ParseException {
		// Caches the first successful parse; while the field stays null, each call parses again
		// and returns null.
		if(this.requestDefinition == null) {
			parse();
		}
		return this.requestDefinition;
	}
}
