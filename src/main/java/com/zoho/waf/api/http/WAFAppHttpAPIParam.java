/*
 * A request parameter component of an HTTP API: it is built either from stored data or from a
 * parameter name and its observed values, which train a value rule.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.pii.PIIType;
import com.zoho.waf.util.format.DataFormat;

import java.util.Set;

public class WAFAppHttpAPIParam extends WAFAppHttpAPIComponent {

	public WAFAppHttpAPIParam(WAFApp app, DataFormat data) throws RuleException, APIException {
		super(app, data);
	}

	/**
	 * Each value feeds the base initValueRule: the first creates the learned rule and the rest
	 * update it.
	 */
	public WAFAppHttpAPIParam(String paramName, String[] paramValues) throws RuleException {
		super(paramName);
		initValueRule(paramValues);
	}

	public WAFAppHttpAPIParam(String paramName, String[] paramValues, Set<PIIType> piiTypes) throws RuleException {
		super(paramName, piiTypes);
		initValueRule(paramValues);
	}
}
