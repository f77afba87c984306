/*
 * Runs one attack-detection rule against one HTTP API request and turns each match into
 * HttpAPIAttack records passed to attackDetected. detect validates the request with the rule. On a
 * parse or validation failure it logs the path, method and remote address, then rethrows an
 * API-level exception. A matched result is broken down per request component. Map-like components
 * yield one attack per value of each matched key, and other components yield a single attack.
 * newInstance chooses the event name from the attack type, and newEvent attaches that name to the
 * events it creates.
 */
package com.zoho.waf.api.protection.attack;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.protection.AttackDetection;
import com.zoho.waf.core.attack.protection.AttackDetector;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.MapCollectionRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPIAttackDetector extends AttackDetector<AppAPIAccessEvent> {

	private static final Logger LOGGER = Logger.getLogger(HttpAPIAttackDetector.class.getName());

	/**
	 * The request under inspection, used by detect, by every HttpAPIAttack it builds, and by
	 * newEvent.
	 */
	protected HttpAPIDefinition inputAPI;
	private String eventName;

	public HttpAPIAttackDetector(WAFAgentProxy agentProxy, AttackDetection attackDetection, HttpAPIDefinition apiDefinition, String eventName) {
		// The base detector gets a taint tracker only when the agent has attack tainting enabled;
		// otherwise it gets null.
		super(agentProxy.isAttackTaintEnabled() ? agentProxy.getAttackTaintTracker() : null, attackDetection);
		this.inputAPI = apiDefinition;
		this.eventName = eventName;
	}

	public String getEventName() {
		return this.eventName;
	}

	@Override
	public void detect() throws APIValidationException, RuleException, APIParseException {
		// This may be a single rule or a RuleSet, and that choice decides how the result is
		// unpacked below.
		Rule attackSignature = attackDetection.getDetectionRule();
		ValidationResult result;
		try {
			result = Validator.validate(attackSignature, inputAPI);
		}
		catch (ParseException e) {
			LOGGER.log(Level.SEVERE, "Request Parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {inputAPI.getPath(), inputAPI.getMethod(), inputAPI.getRemoteAddr()});
			throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);
		}
		catch (ValidationException e) {
			LOGGER.log(Level.SEVERE, "Request Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] {inputAPI.getPath(), inputAPI.getMethod(), inputAPI.getRemoteAddr()});
			throw new APIValidationException(APIValidationErrorCode.ATTACK_DETECTION_FAILED, e);
		}
		// An unmatched result ends detection quietly: no attack and no exception.
		if (result.isMatched()) {
			if (attackSignature instanceof RuleSet) {
				// A RuleSet result holds one result per sub-rule. Each is handled separately, and
				// its own per-component isMatched checks decide what is reported.
				result.getCollectionRuleResults().stream().forEach(this::handleMatchedAttackSignatureResult);
			}
			else {
				handleMatchedAttackSignatureResult(result);
			}
		}
	}

	private void handleMatchedAttackSignatureResult(ValidationResult result) {
		// Walks the per-component results. Only components whose own result matched produce
		// attacks, so a header match never produces a query-parameter attack.
		for (Map.Entry<Component, ValidationResult> resultEntry : result.getComponentResults().entrySet()) {
			Component component = resultEntry.getKey();
			ValidationResult validationResult = resultEntry.getValue();
			if (validationResult.isMatched()) {
				/*
				 * if multiple components are defined in the rule, results of individual sub components should be examined for payload(s) that matched.
				 * Eg., Header, Parameter are two different components and detection is happening for query parameter,
				 * results for header shouldn't be considered while constructing the HttpAPIAttackPayLoad.
				 */
				if (component == HttpRequestDefinition.HTTP_REQUEST_COMPONENT.PARAM || component == HttpRequestDefinition.HTTP_REQUEST_COMPONENT.QUERY_PARAM || component == HttpRequestDefinition.HTTP_REQUEST_COMPONENT.BODY_PARAM || component == HttpRequestDefinition.HTTP_REQUEST_COMPONENT.HEADER) {
					// Entries are inspected only when the component was checked by a
					// MapCollectionRule. Under any other rule type, these four components emit
					// nothing here.
					if (validationResult.getRule() instanceof MapCollectionRule) {
						for (ValidationResult mapResult : validationResult.getCollectionRuleResults()) {
							if (mapResult.isMatched()) {
								KeyValuePairDefinition keyValueDef = (KeyValuePairDefinition) mapResult.getValidatedObject();
								// Every value of a matched key is reported. Example: key "q" with
								// values {"a","b"} gives two attacks, with payloads "a" and "b",
								// both named "q" under the same component type.
								for (String value : (String[]) keyValueDef.getValue()) {
									HttpAPIAttack httpAPIAttackPayLoad = new HttpAPIAttack(getAttackType(), value, inputAPI, (HttpRequestDefinition.HTTP_REQUEST_COMPONENT) component, (String) keyValueDef.getKey());
									attackDetected(httpAPIAttackPayLoad);
								}
							}
						}
					}
				}
				else {
					// Payload stays null unless the validated object is a StringDefinition with a
					// non-null value. The attack is still reported in that case.
					String payload = null;
					if (validationResult.getValidatedObject() instanceof StringDefinition) {
						Object value = ((StringDefinition) validationResult.getValidatedObject()).getValue();
						if (value != null) {
							payload = value.toString();
						}
					}
					// The cast assumes every component in the results is an HTTP_REQUEST_COMPONENT
					// constant.
					HttpAPIAttack httpAPIAttackPayLoad = new HttpAPIAttack(getAttackType(), payload, inputAPI, (HttpRequestDefinition.HTTP_REQUEST_COMPONENT) component);
					attackDetected(httpAPIAttackPayLoad);
				}
			}
		}
	}

	@Override
	protected AppAPIAccessEvent newEvent() {
		return new AppAPIAccessEvent(getEventName(), inputAPI);
	}

	public static HttpAPIAttackDetector newInstance(WAFAgentProxy agentProxy, AttackDetection attackDetection, HttpAPIDefinition apiDefinition) {
		String eventName = null;
		// Attack types not listed fall to the default branch and leave eventName null.
		switch (attackDetection.getAttackType()) {
			case PATH_TRAVERSAL:
				eventName = "Path Traversal Attempt";
				break;
			case SQL_INJECTION:
				eventName = "SQL Injection Attempt";
				break;
			case SERVER_SIDE_REQUEST_FORGERY:
				eventName = "SSRF Attempt";
				break;
			case CROSS_SITE_SCRIPTING:
				eventName = "XSS Attempt";
				break;
			case CODE_INJECTION:
				eventName = "Code Injection Attempt";
				break;
			default:
				break;
		}
		return new HttpAPIAttackDetector(agentProxy, attackDetection, apiDefinition, eventName);
	}
}
