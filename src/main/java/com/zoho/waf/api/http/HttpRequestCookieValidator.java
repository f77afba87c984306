/*
 * Validates each request cookie against the API's cookie rule or, if there is none, the agent's
 * default rule for that name. Each cookie carries one value, which is split by the rule's
 * separator, checked against the occurrence limits and matched piece by piece. Unknown cookies
 * become learned rules when discovery is on and otherwise reject the request. After the loop, the
 * mandatory cookie names that were seen must equal the API's mandatory set. Failures log and
 * throw, so the first bad cookie ends validation.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.pii.PIIException;

import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpRequestCookieValidator extends HttpRequestComponentValidator {

	private static final Logger LOGGER = Logger.getLogger(HttpRequestCookieValidator.class.getName());

	HttpRequestCookieValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition, WAFAppHttpAPI httpAPI) {
		super(agentProxy, inputAPIDefinition, httpAPI);
	}

	
	@Override
	void validate() throws APIValidationException, APIParseException, RuleException {
		// Collects the mandatory rule names seen, including names from default rules, for the
		// final equality check.
		TreeSet<String> mandatoryCookie = new TreeSet<>();
		Map<String, String> cookies = inputAPIDefinition.getAllCookies();
		for (Map.Entry<String, String> cookieEntry : cookies.entrySet()) {
			String cookieName = cookieEntry.getKey();
			// The single value is wrapped in an array so that split and counting work; with no
			// separator the count is always 1.
			String[] cookieValues = {cookieEntry.getValue()};
			
			if (inputAPIDefinition.isValidatedCookie(cookieName)) {
				continue;
			}

			WAFAppHttpAPICookie cookie = httpAPI.getCookie(cookieName);
			if (cookie == null) {
				// A default rule from the agent stands in when the API defines no cookie of this
				// name.
				cookie = agentProxy.getDefaultCookie(cookieName);
			}

			if (cookie != null) {
				int minOccurrence = cookie.getMinOccurrence();
				int maxOccurrence = cookie.getMaxOccurrence();
				String splitSeparator = cookie.getSplitSeparator();
				cookieValues = split(cookieValues, splitSeparator);

				int cookieValueSize = cookieValues.length;
				Rule cookieValueRule = cookie.getValueRule();

				if (cookie.isMandatory()) {
					mandatoryCookie.add(cookie.getName());
				}

				// A limit of -1 means unbounded; with a minimum of 2 and an unsplit value, 1 < 2
				// and the request is rejected.
				if (minOccurrence != -1 && minOccurrence > cookieValueSize) {
					LOGGER.log(Level.SEVERE, "Cookie {0} has count less than minimum requirement", cookieName);
					throw new APIValidationException(APIValidationErrorCode.COOKIE_MIN_OCCURRENCE_FAILED);
				}

				if (maxOccurrence != -1 && maxOccurrence < cookieValueSize) {
					LOGGER.log(Level.SEVERE, "Cookie {0} has count more than maximum requirement", cookieName);
					throw new APIValidationException(APIValidationErrorCode.COOKIE_MAX_OCCURRENCE_FAILED);
				}

				for (String cookieValue : cookieValues) {
					ValidationResult result;
					try {
						// Each split piece is matched separately; a parse failure and a validation
						// failure map to different errors, and each keeps its cause.
						result = Validator.validate(cookieValueRule, cookieValue);
					} catch (ParseException e) {
						LOGGER.log(Level.SEVERE, "Cookie parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}", new Object[] {
								inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), cookieName });
						throw new APIParseException(ParseErrorCode.REQUEST_COOKIE_PARSING_FAILED, e);
					} catch (ValidationException e) {
						LOGGER.log(Level.SEVERE, "Cookie validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}", new Object[] {
								inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), cookieName });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_COOKIE, e);
					}

					if (!result.isMatched()) {
						LOGGER.log(Level.SEVERE, "Invalid cookie. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}", new Object[] {
								inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), cookieName });
						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_COOKIE);
					}
				}
			} else if (agentProxy.isApiDiscoveryEnabled()) {
				// Learned cookies are built from the raw value, and PII detection sees the
				// one-element array because splitting happens only in the rule branch. Unlike
				// parameters, nothing here is recorded as validated.
				try {
					WAFAppHttpAPICookie learnedCookie;
					if (agentProxy.isPIIDetectionEnabled()) {
						learnedCookie = new WAFAppHttpAPICookie(cookieName, cookieEntry.getValue(),
								agentProxy.getPIIDetector().detectPIITypes(cookieValues));
					} else {
						learnedCookie = new WAFAppHttpAPICookie(cookieName, cookieEntry.getValue());
					}
					httpAPI.addLearnedAPICookieRule(learnedCookie);
					httpAPI.setLastDiscoveredTime(System.currentTimeMillis());
				} catch (RuleException | PIIException e) {
					LOGGER.log(Level.SEVERE, "App Http API Cookie discovery failed. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}",
							new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), cookieName });
					throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
				}
			} else {
				LOGGER.log(Level.SEVERE, "App Http API Cookie protection is not found. Http API : {0}, Method : {1}, Remote IP : {2}, Cookie : {3}",
						new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), cookieName });
				throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_COOKIE);
			}
		}
		// Runs only with discovery off and a cookie map rule present. The equality check counts
		// mandatory default rules too, so one that is missing from the API's set makes the sets
		// differ and rejects the request.
		if (!agentProxy.isApiDiscoveryEnabled() && httpAPI.getCookieMapRule() != null) {
			if (httpAPI.getMandatoryCookies() != null && !mandatoryCookie.equals(httpAPI.getMandatoryCookies())) {
				LOGGER.log(Level.SEVERE, "Mandatory cookieis missing in the request");
				throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_COOKIE);
			}
		}
	}
}
