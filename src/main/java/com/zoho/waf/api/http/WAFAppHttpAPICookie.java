/*
 * A cookie component of an HTTP API: it is built either from stored data or from a cookie's name
 * and one observed value, from which a value rule is learned.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.pii.PIIType;
import com.zoho.waf.util.format.DataFormat;

import java.util.Set;

public class WAFAppHttpAPICookie extends WAFAppHttpAPIComponent {
	public WAFAppHttpAPICookie(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
	}

	public WAFAppHttpAPICookie(String cookieName, String cookieValue) throws RuleException {
		super(cookieName);
		initValueRule(cookieValue);
	}

	public WAFAppHttpAPICookie(String cookieName, String cookieValue, Set<PIIType> piiTypes) throws RuleException {
		super(cookieName, piiTypes);
		initValueRule(cookieValue);
	}

	/**
	 * Single-value counterpart of the base array method: a non-null value creates the learned rule
	 * for this cookie's name, or updates it if one exists, and a null value leaves no rule.
	 */
	private void initValueRule(String cookieValue) throws RuleException {
		if (cookieValue != null) {
			if (valueRule == null) {
				RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
				valueRule = ruleEngineManager.getRuleWithLearning(null, name, cookieValue);
			}
			else {
				valueRule.update(cookieValue);
			}
		}
	}
}
