/*
 * Models a rule over an HTTP request as a value rule whose children are keyed by request
 * component, with lookups for the header and cookie component rules. The Builder owns one rule
 * instance from its constructor on: domain() attaches a domain rule and action() attaches actions.
 * build() hands back that same instance, so calls made after build() still change the returned
 * rule.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.def.HttpRequestDefinition.HTTP_REQUEST_COMPONENT;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;

/**
 * A rule over an HTTP request: a rule per request component (domain, URI, method, headers, cookies, parameters,
 * body, ...) and the actions to take when it matches or not.
 */
public class HttpRequestRule extends ValueRule {

	public HttpRequestRule(RuleEngineManager ruleEngineManager) throws RuleException {
		super(ruleEngineManager);
	}

	public HttpRequestRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat data) throws RuleException {
		super(ruleEngineManager, parent, data);
	}

	public HttpRequestRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object reference) throws RuleException {
		super(ruleEngineManager, parent, name, reference);
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {
		return TypeDefinition.TYPE.HTTP_REQUEST;
	}

	public Rule getHeaderRule() {
		// Looks the rule up by the HEADER component in the same per-component store that the
		// builder's domain() writes to.
		return getComponentRule(HTTP_REQUEST_COMPONENT.HEADER);
	}

	public Rule getCookieRule() {
		return getComponentRule(HTTP_REQUEST_COMPONENT.COOKIE);
	}

	public static final class Builder implements RuleBuilder<HttpRequestRule, Builder> {

		/**
		 * The single rule this builder fills; build() returns this instance itself rather than a
		 * copy.
		 */
		private final HttpRequestRule rule;

		public Builder(RuleEngineManager ruleEngineManager) throws RuleException {
			this.rule = new HttpRequestRule(ruleEngineManager);
		}

		public Builder domain(Rule domainRule) {
			rule.addComponentRule(HTTP_REQUEST_COMPONENT.DOMAIN, domainRule);
			return this;
		}

		public Builder action(Action action) {
			// The three action lists are created together on the first action, so actions,
			// trueActions and falseActions are either all null or all present before addAction
			// runs.
			if (rule.actions == null) {
				rule.actions = new ArrayList<>();
				rule.trueActions = new ArrayList<>();
				rule.falseActions = new ArrayList<>();
			}
			rule.addAction(action);
			return this;
		}

		@Override
		public HttpRequestRule build() {
			return rule;
		}
	}
}
