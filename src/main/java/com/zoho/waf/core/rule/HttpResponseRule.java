/*
 * Gives the value rule for HTTP responses its type, HTTP_RESPONSE, and passes both constructor
 * forms, from data or from a name and reference, straight to the value rule.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

/**
 * A rule over an HTTP response: a rule per response component.
 */
public class HttpResponseRule extends ValueRule {

	public HttpResponseRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat data) throws RuleException {
		super(ruleEngineManager, parent, data);
	}

	public HttpResponseRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object reference) throws RuleException {
		super(ruleEngineManager, parent, name, reference);
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.HTTP_RESPONSE;
	}
}
