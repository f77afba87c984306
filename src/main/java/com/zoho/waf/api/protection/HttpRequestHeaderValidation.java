/*
 * Checks every request header against the request rule's header policy, sending the Cookie header
 * to a separate cookie rule when one is configured. validate walks the header map and stops at the
 * first header that fails. validateCookie validates the request's parsed cookie map as a whole
 * rather than the raw header text.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.HttpRequestRule;
import com.zoho.waf.core.rule.KeyValuePairRuleSet;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;

public class HttpRequestHeaderValidation {

	private HttpRequestDefinition request;

	private Rule cookieRule;
	private KeyValuePairRuleSet headerPolicy;

	public enum HEADER_NAME {
		COOKIE
	}

	HttpRequestHeaderValidation(HttpRequestRule requestRule, HttpRequestDefinition request) {
		this.request = request;
		this.cookieRule = requestRule.getCookieRule();
		// The header rule must be a KeyValuePairRuleSet; any other type fails this cast at
		// construction.
		this.headerPolicy = (KeyValuePairRuleSet) requestRule.getHeaderRule();
	}

	boolean validate() throws ValidationException, ParseException, RuleException {
		boolean isMatched = false;
		Map<String, String[]> headers = this.request.getHeaderMap();

		for (Map.Entry<String, String[]> headerEntry : headers.entrySet()) {
			String headerName = headerEntry.getKey();
			// The Cookie name is matched case-insensitively. When cookieRule is null, the Cookie
			// header falls through to the header policy like any other header.
			if (HEADER_NAME.COOKIE.name().equalsIgnoreCase(headerName) && cookieRule != null) {
				isMatched = validateCookie();
				if (!isMatched) {
					return false;
				}
			} else {
				KeyValuePair keyValuePair = new KeyValuePair(headerName, headerEntry.getValue());
				isMatched = Validator.validate(headerPolicy, keyValuePair).isMatched();
				if (!isMatched) {
					return false;
				}
			}
		}
		// With an empty header map the loop never runs and false is returned, so a request without
		// headers fails.
		return isMatched;
	}

	boolean validateCookie() throws ValidationException, ParseException, RuleException {
		Map<String, String> cookies = request.getAllCookies();
		return Validator.validate(cookieRule, cookies).isMatched();
	}

}
