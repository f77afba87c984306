/*
 * Decides whether a request's HTTP method is permitted by a method rule, optionally honouring a
 * method-override header on POST requests. checkProtection upper-cases the request method and,
 * when the rule allows it, swaps in the override value and writes it back into the API definition
 * so later checks see the new method. The method then passes if it is in the default allowed set,
 * if it is TRACE with trace allowed, or if it is in the custom set. TRACE without permission
 * throws instead of returning false.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpMethodProtectionValidator extends APIProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(HttpMethodProtectionValidator.class.getName());
	private HttpMethodProtectionRule methodRule;
	private HttpRequestDefinition request; 
	/**
	 * Lower-case form of the override header name, recorded among the definition's validated
	 * headers once an override has been applied.
	 */
	private static String overrideHeader = "X-HTTP-Method-Override".toLowerCase();

	public HttpMethodProtectionValidator(HttpMethodProtectionRule rule, HttpAPIDefinition requestDefinition) {        
		super(rule,requestDefinition);
		this.methodRule = rule;
		this.request=requestDefinition;
	}

	@Override
	public boolean checkProtection() throws APIValidationException {
		boolean isValidMethod = false;
		String method = StringUtil.toUpperCase(request.getMethod());
		String overriddenMethod;
		// The header is read only when the rule enables overrides. Its value is used as sent, not
		// upper-cased, so it must match an entry of getHttpOverrideMethods exactly.
		if (methodRule.isAllowHttpMethodOverride() && (overriddenMethod= request.getHeader("X-HTTP-Method-Override")) != null) {
			// Overriding is allowed only on POST. For example, GET with override PUT, or POST with
			// a method missing from the override list, returns false.
			if (!HttpMethod.POST.name().equals(method) || !methodRule.getHttpOverrideMethods().contains(overriddenMethod)) {
				LOGGER.log(Level.SEVERE, "The request method{0} cant be overridden with {1} ", new Object[] { method, overriddenMethod });
				return isValidMethod;
			}
			// The casts hold because the constructor only receives an HttpAPIDefinition.
			method = overriddenMethod;
			((HttpAPIDefinition)request).setMethod(method);
			((HttpAPIDefinition)request).addValidatedHeader(overrideHeader);
		}
		if (methodRule.getDefaultAllowedMethods().contains(method)) {
			return true;
		}
		if (HttpMethod.TRACE.name().equals(method)) {
			if (methodRule.isAllowTrace()) {
				return true;
			} else {
				LOGGER.log(Level.SEVERE, "Trace method is not allowed");
				throw new APIValidationException(APIValidationErrorCode.TRACE_METHOD_NOT_ALLOWED);
			}
		}
		if (methodRule.getCustomMethods().contains(method)) {
			return true;
		}
		return isValidMethod;
	}
}
