/*
 * Checks an incoming API request's headers against header rules and, when API discovery is on,
 * records rules for headers it does not know yet. The first constructor supplies the API model
 * that validate() reads. The second supplies a content-length rule that
 * validatingContentLengthRequestHeader() reads. A content-length value that passes its rule is
 * marked as validated on the request definition, and validate() skips headers marked this way, so
 * running the content-length check first keeps that header from being checked twice.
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
import com.zoho.waf.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used in Validating the Request Headers of a server side
 * application API. The validation of the Request headers is invoked
 * from this class {@link #validate()}
 */
public class HttpRequestHeaderValidator {

	private static final Logger LOGGER = Logger.getLogger(HttpRequestHeaderValidator.class.getName());
	private WAFAgentProxy agentProxy;
	private HttpAPIDefinition inputAPIDefinition;
	/**
	 * Set only by the three-argument constructor. It provides the per-API header rules, the
	 * mandatory header set and the store for learned headers.
	 */
	private WAFAppHttpAPI httpAPI;
	/**
	 * Set only by the content-length constructor. When it is null, a single content-length value
	 * passes without any rule check.
	 */
	private WAFAppHttpAPIRequestHeader contentLengthHeader;

	HttpRequestHeaderValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition, WAFAppHttpAPI httpAPI) {
		this.agentProxy = agentProxy;
		this.inputAPIDefinition = inputAPIDefinition;
		this.httpAPI = httpAPI;
	}

	HttpRequestHeaderValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition,
			WAFAppHttpAPIRequestHeader contentLengthHeader) {
		this.agentProxy = agentProxy;
		this.inputAPIDefinition = inputAPIDefinition;
		this.contentLengthHeader = contentLengthHeader;
	}

	/**
	 * <p>
	 * This method validates all the Request headers preset in the respective
	 * HttpAPI object. Even the implicit & mandatory validation is happened here.
	 * <p>
	 * If Extra Request header is found then an exception with the error code
	 * {@link APIValidationErrorCode#HTTP_API_EXTRA_REQUEST_HEADER} will be thrown.
	 * <p>
	 * If incorrect request header value is presented then an exception with the
	 * error code {@link APIValidationErrorCode#INVALID_HTTP_API_REQUEST_HEADER}
	 * will be thrown.
	 *
	 * @throws APIValidationException
	 * @throws APIParseException
	 * @throws RuleException
	 */
	void validate() throws APIValidationException, APIParseException, RuleException {
		Map<String, String[]> headerMap = inputAPIDefinition.getHeaderMap();
		// Holds the names of mandatory headers that were seen and had a value rule. It is a
		// TreeSet so that the final comparison with the API's mandatory set ignores order and
		// duplicates.
		TreeSet<String> mandatoryHeader = new TreeSet<>();
		for (Map.Entry<String, String[]> headerEntry : headerMap.entrySet()) {
			String headerName = headerEntry.getKey();
			// Cookie headers are never checked here. Headers the definition already marks as
			// validated, such as content-length after its own check, are also skipped.
			if ("Cookie".equalsIgnoreCase(headerName) || inputAPIDefinition.isValidatedHeader(headerName)) { // No I18N
				continue;
			}
			String headerValues[] = headerEntry.getValue();
			// A rule declared for this API takes precedence, and the agent's default rule for the
			// header name is the fallback.
			WAFAppHttpAPIRequestHeader header = httpAPI.getRequestHeader(headerName);
			if (header == null) {
				header = agentProxy.getDefaultHeader(headerName);
			}
			if (header != null) {
				Rule headerValueRule = header.getValueRule();
				// A known header with no value rule is accepted unchecked and is not added to the
				// mandatory set.
				if (headerValueRule != null) {
					int minOccurrence = header.getMinOccurrence();
					int maxOccurrence = header.getMaxOccurrence();
					String splitSeparator = header.getSplitSeparator();
					// Occurrence limits count the values after splitting on the rule's separator.
					// With no separator, the raw array is used as is, so two "X" header lines
					// count as 2.
					headerValues = split(headerValues, splitSeparator);
					int headerValueSize = headerValues.length;
					if (header.isMandatory()) {
						mandatoryHeader.add(header.getName());
					}
					// A bound of -1 means there is no limit. For example, with min 1 and max 2,
					// three values fail the max check, and zero values fail the min check.
					if (minOccurrence != -1 && headerValueSize < minOccurrence) {
						LOGGER.log(Level.SEVERE, "Header {0} has count less than minimum requirement", headerName); // No I18N
						throw new APIValidationException(
								APIValidationErrorCode.REQUEST_HEADER_MIN_OCCURRENCE_FAILED);
					}
					if (maxOccurrence != -1 && headerValueSize > maxOccurrence) {
						LOGGER.log(Level.SEVERE, "Header {0} has count more than maximum requirement", headerName); // No I18N
						throw new APIValidationException(
								APIValidationErrorCode.REQUEST_HEADER_MAX_OCCURRENCE_FAILED);
					}
					// Every value must match. The first value that fails parsing, fails validation
					// or does not match stops the whole request with an exception.
					for (String headerValue : headerValues) {
						ValidationResult result;
						try {
							result = Validator.validate(headerValueRule, headerValue);
						} catch (ParseException e) {
							LOGGER.log(Level.SEVERE,
									"Request Header parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", // No I18N
									new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(),
											inputAPIDefinition.getRemoteAddr(), headerName });

							// Parse failures become APIParseException, so callers can tell
							// malformed input apart from a value that breaks the rule.
							throw new APIParseException(ParseErrorCode.REQUEST_HEADER_PARSING_FAILED, e);
						} catch (ValidationException e) {
							LOGGER.log(Level.SEVERE,
									"Request Header Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", // No I18N
									new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(),
											inputAPIDefinition.getRemoteAddr(), headerName });

							throw new APIValidationException(
									APIValidationErrorCode.INVALID_HTTP_API_REQUEST_HEADER, e);
						}

						if (!result.isMatched()) {
							LOGGER.log(Level.SEVERE,
									"Invalid Request Header. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", // No I18N
									new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(),
											inputAPIDefinition.getRemoteAddr(), headerName });
							throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_REQUEST_HEADER);
						}
					}
				}
			} else {
				// An unknown header under discovery is learned from its raw, unsplit values, with
				// PII types attached when detection is on. The API's last-discovered time is then
				// refreshed.
				if (agentProxy.isApiDiscoveryEnabled()) {
					try {
						WAFAppHttpAPIRequestHeader learnedHeader;
						if (agentProxy.isPIIDetectionEnabled()) {
							learnedHeader = new WAFAppHttpAPIRequestHeader(headerName, headerValues,
									agentProxy.getPIIDetector().detectPIITypes(headerValues));

						} else {
							learnedHeader = new WAFAppHttpAPIRequestHeader(headerName, headerValues);
						}
						httpAPI.addLearnedRequestHeaderRule(learnedHeader);
						httpAPI.setLastDiscoveredTime(System.currentTimeMillis());
					} catch (RuleException | PIIException e) {
						LOGGER.log(Level.SEVERE,
								"App Http API Header discovery failed. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", // No I18N
								new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(),
										inputAPIDefinition.getRemoteAddr(), headerName });
						// Any failure to learn a rule or detect PII rejects the request with
						// API_DISCOVERY_FAILED.
						throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
					}
				} else {
					LOGGER.log(Level.SEVERE,
							"Request Header protection is not found. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", // No I18N
							new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(),
									inputAPIDefinition.getRemoteAddr(), headerName });
					// An unprotected header is always logged, but it is rejected only when extra
					// headers are not allowed.
					if (!agentProxy.isApiHttpRequestExtraHeaderAllow()) {
						throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_REQUEST_HEADER);
					}
				}
			}
		}
		// The mandatory check runs only when discovery is off and the API has both a rule map and
		// a mandatory set. The comparison needs exact equality: if the required set is {A, B} and
		// the request carried only A, then {A} differs from {A, B} and the request fails.
		if (!agentProxy.isApiDiscoveryEnabled() && httpAPI.getRequestHeaderRuleMap() != null
				&& httpAPI.getMandatoryRequestHeaders() != null
				&& !mandatoryHeader.equals(httpAPI.getMandatoryRequestHeaders())) {
			LOGGER.log(Level.SEVERE, "Mandatory request headers are missing in the request"); // No I18N
			throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_REQUEST_HEADER);
		}
	}

	/**
	 * This method used to validate Content Length Request Header.
	 * 
	 * @throws RuleException
	 * @throws APIValidationException
	 * @throws APIParseException
	 */
	void validatingContentLengthRequestHeader() throws APIParseException, APIValidationException, RuleException {
		// The header is looked up by the exact key "content-length", so the map must hold that
		// lowercase name.
		String headerValues[] = inputAPIDefinition.getHeaderMap().get("content-length"); // No I18N
		// A missing content-length header fails only when a rule exists and marks it mandatory.
		// That case is reported as a min-occurrence failure.
		if (headerValues == null && contentLengthHeader != null && contentLengthHeader.isMandatory()) {
			LOGGER.log(Level.SEVERE, "Content Length Request Header is mandatory for this request: {0}", // No I18N
					inputAPIDefinition.getPath());
			throw new APIValidationException(APIValidationErrorCode.REQUEST_HEADER_MIN_OCCURRENCE_FAILED);
		}

		if (headerValues != null) {
			// More than one content-length value is rejected even when no rule is set.
			if (headerValues.length > 1) {
				LOGGER.log(Level.SEVERE,
						"Content Length Request Header has more than one occurrence. Request Header Length: {0}", // No I18N
						headerValues.length);
				throw new APIValidationException(APIValidationErrorCode.REQUEST_HEADER_MAX_OCCURRENCE_FAILED);
			}
			if (contentLengthHeader != null) {
				Rule headerValueRule = contentLengthHeader.getValueRule();
				// Without a value rule the header is not marked validated, so a later validate()
				// call still processes it through the normal lookup.
				if (headerValueRule != null) {

					ValidationResult result;
					try {
						result = Validator.validate(headerValueRule, headerValues[0]);
					} catch (ParseException e) {
						LOGGER.log(Level.SEVERE,
								"Request Header parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", // No I18N
								new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(),
										inputAPIDefinition.getRemoteAddr(), "content-length" }); // No I18N

						throw new APIParseException(ParseErrorCode.REQUEST_HEADER_PARSING_FAILED, e);
					} catch (ValidationException e) {
						LOGGER.log(Level.SEVERE,
								"Request Header Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", // No I18N
								new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(),
										inputAPIDefinition.getRemoteAddr(), "content-length" }); // No I18N

						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_REQUEST_HEADER, e);
					}

					if (!result.isMatched()) {
						LOGGER.log(Level.SEVERE,
								"Invalid Request Header. Http API : {0}, Method : {1}, Remote IP : {2}, Request Header : {3}", // No I18N
								new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(),
										inputAPIDefinition.getRemoteAddr(), "content-length" }); // No I18N

						throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_REQUEST_HEADER);
					}
					// Recording the header here makes validate() skip it, so its value is not
					// checked again against default rules.
					inputAPIDefinition.addValidatedHeader("content-length"); // No I18N
				}
			}
		}
	}

	/**
	 * Returns the same array when the delimiter is null. Otherwise it builds a new array with each
	 * value's pieces in their original order, so one value "a,b" with "," as the separator can
	 * yield two entries.
	 */
	private String[] split(String[] componentValues, String delimiter) {
		List<String> transformedComponentValues = new ArrayList<String>();
		if (delimiter != null) {
			for (String componentValue : componentValues) {
				transformedComponentValues.addAll(StringUtil.splitToList(delimiter, componentValue));
			}
			return transformedComponentValues.toArray(new String[transformedComponentValues.size()]);
		} else {
			return componentValues;
		}

	}
}
