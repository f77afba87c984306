/*
 * Stand-in for the older Zoho security framework's ActionRule (vendor-private, not available here): the rule of one
 * action of a URL (its HTTP method and operation value, from a url element of the security XML), its authentication
 * mode, and the WAF API that the WAF agent maps to it.
 */
package com.adventnet.iam.security;

import com.zoho.waf.api.http.WAFAppHttpAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ActionRule {

	private static final Logger LOGGER = Logger.getLogger(ActionRule.class.getName());

	private String authentication;
	private String url;
	private String method;
	private String operationValue;
	private WAFAppHttpAPI appHttpAPI;

	public ActionRule() {
	}

	ActionRule(String url, String method, String operationValue) {
		this.url = url;
		this.method = method;
		this.operationValue = operationValue;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public String getAuthentication() {
		return authentication;
	}

	/** The HTTP method of the action, upper case as HTTP names it (the security XML writes it lower case) */
	public String getMethod() {
		return method == null ? null : method.toUpperCase();
	}

	public String getOperationValue() {
		return operationValue;
	}

	public void setAppHttpAPI(WAFAppHttpAPI appHttpAPI) {
		this.appHttpAPI = appHttpAPI;
		LOGGER.log(Level.INFO, "Action rule {0} has the WAF API {1}", new Object[] { this, appHttpAPI == null ? null : appHttpAPI.getName() });
	}

	@Override
	public String toString() {
		return getMethod() + " " + url + (operationValue != null ? " (" + operationValue + ")" : "");
	}
}
