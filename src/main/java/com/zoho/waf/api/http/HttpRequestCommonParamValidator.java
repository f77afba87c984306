/*
 * Checks every request parameter in the supplied map against a component rule or, failing that,
 * the API's common parameter rule, then checks the request as a whole for mandatory names and for
 * minimum counts of common parameters. Names the input definition already marks as validated are
 * skipped. Values are split by the rule's separator before counting and matching, and each
 * accepted value goes to addValidatedParam, which subclasses implement. Where no rule applies and
 * API discovery is on, a learned rule goes to addLearnedParameterRule instead of rejecting the
 * parameter. Every failure logs and throws, so the first bad parameter ends validation.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.pii.PIIException;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses supply the expected mandatory name set and decide where learned rules and accepted
 * values are stored.
 */
public abstract class HttpRequestCommonParamValidator extends HttpRequestComponentValidator {

	private static final Logger LOGGER = Logger.getLogger(HttpRequestCommonParamValidator.class.getName());

	private Map<String, String[]> parameterMap;
	private HttpComponentRuleLookup parameterRuleLookup;
	private boolean validateCommonParamOccurrance;

	HttpRequestCommonParamValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition, WAFAppHttpAPI httpAPI,
			Map<String, String[]> parameterMap, HttpComponentRuleLookup componentRuleLookup) {
		super(agentProxy, inputAPIDefinition, httpAPI);
		this.parameterMap = parameterMap;
		this.parameterRuleLookup = componentRuleLookup;
		// When body validation is off, the common parameter checks after the loop run here; the
		// six-argument constructor replaces this value.
		this.validateCommonParamOccurrance = !agentProxy.isBodyValidationEnabled();
	}

	HttpRequestCommonParamValidator(WAFAgentProxy agentProxy, HttpAPIDefinition inputAPIDefinition, WAFAppHttpAPI httpAPI,
			 Map<String, String[]> parameterMap, HttpComponentRuleLookup componentRuleLookup, boolean validateCommonParamOccurrance) {
		this(agentProxy, inputAPIDefinition, httpAPI, parameterMap, componentRuleLookup);
		this.validateCommonParamOccurrance = validateCommonParamOccurrance;
	}

	@Override
	void validate() throws APIValidationException, APIParseException, RuleException {
		// Collects the names of mandatory component rules that matched a parameter, for a
		// set-equality check once the loop is done.
		TreeSet<String> validatedMandatoryParam = new TreeSet<>();

		for (Map.Entry<String, String[]> paramEntry : parameterMap.entrySet()) {
			String paramName = paramEntry.getKey();
			String[] paramValues = paramEntry.getValue();

			if (inputAPIDefinition.isValidatedParam(paramName)) {
				continue;
			} else {
				WAFAppHttpAPIParam paramRule = parameterRuleLookup.getByName(paramName);
				if (paramRule != null) {
					// Occurrence limits apply to the pieces after splitting, not to the raw values
					// as received.
					paramValues = split(paramValues, paramRule.getSplitSeparator());

					int paramValueSize = paramValues.length;

					if (paramRule.isMandatory()) {
						validatedMandatoryParam.add(paramRule.getName());
					}

					// A limit of -1 means unbounded; with a minimum of 2 and a single piece, 1 < 2
					// and the request is rejected.
					if (paramRule.getMinOccurrence() != -1 && paramValueSize < paramRule.getMinOccurrence()) {
						LOGGER.log(Level.SEVERE, "Parameter {0} has count less than minimum requirement", paramName);
						throw new APIValidationException(APIValidationErrorCode.PARAMETER_MIN_OCCURRENCE_FAILED);
					}

					if (paramRule.getMaxOccurrence() != -1 && paramValueSize > paramRule.getMaxOccurrence()) {
						LOGGER.log(Level.SEVERE, "Parameter {0} has count more than maximum requirement", paramName);
						throw new APIValidationException(APIValidationErrorCode.PARAMETER_MAX_OCCURRENCE_FAILED);
					}
				}
				else if ((paramRule = httpAPI.getCommonParamRule(paramName)) != null) {
					paramValues = split(paramValues, paramRule.getSplitSeparator());

					int paramValueSize = paramValues.length;

					if(inputAPIDefinition.getValidatedQueryParameters(paramName) != null) {
						paramValueSize += inputAPIDefinition.getValidatedQueryParameters(paramName).length;
					}

					if (paramRule.getMaxOccurrence() != -1 && paramValueSize > paramRule.getMaxOccurrence()) {
						LOGGER.log(Level.SEVERE, "Parameter {0} has count more than maximum requirement", paramName);
						throw new APIValidationException(APIValidationErrorCode.PARAMETER_MAX_OCCURRENCE_FAILED);
					}
				}

				// A rule without a value rule is handled like a missing rule: it goes to discovery
				// or to the extra-parameter error.
				if (paramRule != null && paramRule.getValueRule() != null) {
					for (String paramValue : paramValues) {
						ValidationResult result;
						try {
							// A parse failure maps to a parse error and a validation failure to an
							// invalid-parameter error, and each keeps its cause.
							result = Validator.validate(paramRule.getValueRule(), paramValue);
						} catch (ParseException e) {
							LOGGER.log(Level.SEVERE, "Parameter Parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] {
									inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), paramName });
							throw new APIParseException(ParseErrorCode.REQUEST_PARAMETER_PARSING_FAILED, e);
						} catch (ValidationException e) {
							LOGGER.log(Level.SEVERE, "Parameter Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] {
									inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), paramName });
							throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER, e);
						}

						if (!result.isMatched()) {
							LOGGER.log(Level.SEVERE, "Invalid Parameter. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}", new Object[] {
									inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), paramName });
							throw new APIValidationException(APIValidationErrorCode.INVALID_HTTP_API_PARAMETER);
						}
						// Each value is recorded after it matches, so a later value that fails
						// leaves the earlier ones recorded.
						addValidatedParam(paramName, paramValue);
					}
				} else if (agentProxy.isApiDiscoveryEnabled()) {
					try {
						WAFAppHttpAPIParam learnedParam;
						if(agentProxy.isPIIDetectionEnabled()) {
							learnedParam = new WAFAppHttpAPIParam(paramName, paramValues, agentProxy.getPIIDetector().detectPIITypes(paramValues));
						}
						else {
							learnedParam = new WAFAppHttpAPIParam(paramName, paramValues);
						}
						addLearnedParameterRule(learnedParam);
						httpAPI.setLastDiscoveredTime(System.currentTimeMillis());
					} catch (RuleException | PIIException e) {
						LOGGER.log(Level.SEVERE, "App Http API Param discovery failed. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}",
								new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), paramName });
						throw new APIValidationException(APIValidationErrorCode.API_DISCOVERY_FAILED, e);
					}
					// Learned values are also recorded as validated, so they count as accepted the
					// same as matched ones.
					Arrays.stream(paramValues).forEach((paramValue) -> addValidatedParam(paramName, paramValue));
				} else {
					LOGGER.log(Level.SEVERE, "Parameter protection is not found. Http API : {0}, Method : {1}, Remote IP : {2}, Parameter : {3}",
							new Object[] { inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(), inputAPIDefinition.getRemoteAddr(), paramName });
					throw new APIValidationException(APIValidationErrorCode.HTTP_API_EXTRA_PARAMETER);
				}
			}
		}
		
		// The whole-request checks are skipped while discovery is enabled.
		if (!agentProxy.isApiDiscoveryEnabled()) {
			// A null expected set skips this check; otherwise the sets must be equal, so if {a, b}
			// is expected and only a arrived, the request is rejected.
			if (getMandatoryParams() != null && !validatedMandatoryParam.equals(getMandatoryParams())) {
				LOGGER.log(Level.SEVERE, "Mandatory parameter is missing in the request");
				throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_PARAMETER);
			}
			if(validateCommonParamOccurrance) {
				for (Map.Entry<String, WAFAppHttpAPIParam> param : httpAPI.getAggregatedCommonParamMap().entrySet()) {
					String[] queryParamValues = inputAPIDefinition.getValidatedQueryParameters(param.getKey());
					String[] bodyParamValues = inputAPIDefinition.getValidatedBodyParameters(param.getKey());
					
					// A common parameter absent from both query and body fails only if it is
					// mandatory, and its minimum is not checked.
					if (queryParamValues == null && bodyParamValues == null) {
						if (param.getValue().isMandatory()) {
							LOGGER.log(Level.SEVERE, "Mandatory parameter {0} is missing in the request", param.getKey());
							throw new APIValidationException(APIValidationErrorCode.MISSING_MANDATORY_PARAMETER);
						}
					} else {
						// The minimum applies to validated query and body values combined; with a
						// minimum of 2, one query value plus one body value gives 2 and passes.
						if (param.getValue().getMinOccurrence() != -1) {
							int paramValuesLength = 0;
							
							if(queryParamValues != null) {
								paramValuesLength = queryParamValues.length;
							}
							if(bodyParamValues != null) {
								paramValuesLength += bodyParamValues.length;
							}
							if (paramValuesLength < param.getValue().getMinOccurrence()) {
								LOGGER.log(Level.SEVERE, "Parameter {0} has count less than minimum requirement", param.getKey());
								throw new APIValidationException(APIValidationErrorCode.PARAMETER_MIN_OCCURRENCE_FAILED);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The expected mandatory names; returning null disables the mandatory check.
	 */
	protected abstract TreeSet<String> getMandatoryParams();
	
	/**
	 * Receives each rule learned under discovery.
	 */
	protected abstract void addLearnedParameterRule(WAFAppHttpAPIParam learnedParam);
	
	/**
	 * Called once for each value that is accepted, whether it matched a rule or was learned.
	 */
	protected abstract void addValidatedParam(String paramName, String paramValue);
	
}
