/*
 * Applies a framing rule to a request. It looks for the allowed frame origins in a request
 * parameter, falling back to a cookie, then adds a Content-Security-Policy frame-ancestors header
 * and a Set-Cookie header that stores those origins under the rule's cookie name. Later requests
 * that lack the parameter can then reuse the stored origins through the cookie. If neither source
 * has a value it throws INVALID_ORIGIN_PARAM; otherwise it returns true.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.HttpSetCookie;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FramingProtectionValidator extends APIProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(FramingProtectionValidator.class.getName());
	private static final String CSP_HEADER_NAME = "Content-Security-Policy";
	private static final String CSP_HEADER_VALUE_FRAME_ANCESTOR = "frame-ancestors";
	private static final String SET_COOKIE = "Set-Cookie";
	private FramingProtectionRule config;

	public FramingProtectionValidator(FramingProtectionRule config, HttpAPIDefinition request) {
		super(config, request);
		this.config = config;
	}

	@Override
	public boolean checkProtection() throws APIValidationException, APIParseException, RuleException {
		boolean isCookie = false;
		String originPramName = config.getOriginParamName();
		String frameOrigin = apiDefinition.getValidatedParameter(originPramName);
		if (frameOrigin == null) {
			// The parameter takes priority over the cookie when both are present, so a request can
			// replace the stored origins.
			frameOrigin = apiDefinition.getCookie(config.getOriginCookieName());
			if (frameOrigin == null) {
				LOGGER.log(Level.SEVERE, "Rule for origin parameter not found. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] { apiDefinition.getPath(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), originPramName });
				throw new APIValidationException(APIValidationErrorCode.INVALID_ORIGIN_PARAM);
			}

		}
		String originValue = null;
		if (frameOrigin != null) {
			// Origins are separated by '|' in the parameter or cookie, but the joined result uses
			// spaces, and that space-separated form is what the cookie below stores.
			String[] frameOriginURLs = frameOrigin.split("\\|");
			originValue = getDomainListAsString(frameOriginURLs);
		}
		// With default "none", same origin on and frameOrigin "a.com|b.com", value becomes "none
		// 'self' a.com b.com " and the header reads "frame-ancestors none 'self' a.com b.com ".
		String value = config.getDefaultValue();
		if (originValue != null) {
			value += " ";
			if (config.isSameOrigin()) {
				value += "'self' ";
			}
			value += originValue;
		}

		HttpResponseDefinition response = apiDefinition.getResponse();
		response.addHeader(CSP_HEADER_NAME, CSP_HEADER_VALUE_FRAME_ANCESTOR + " " + value);
		if (originValue == null) {
			originValue = "";
			isCookie = false;
		}
		if (!isCookie) {
			HttpSetCookie cookie = new HttpSetCookie(config.getOriginCookieName(), originValue);
			response.addHeader(SET_COOKIE, cookie.generateCookie());
		}
		return true;
	}

	/**
	 * Joins the domains with a space after each one, leaving a trailing space; for example
	 * {"a.com","b.com"} gives "a.com b.com ".
	 */
	private String getDomainListAsString(String[] trustedDomains) {
		String domainValue;
		StringBuilder domainBuilder = new StringBuilder();
		for (String domain : trustedDomains) {
			domainBuilder.append(domain);
			domainBuilder.append(" ");
		}
		domainValue = domainBuilder.toString();
		return domainValue;
	}

}
