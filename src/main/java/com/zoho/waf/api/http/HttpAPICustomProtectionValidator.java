/*
 * Runs the custom protection rules of the ingress policies against one HTTP request, one component
 * at a time. Each validateComponent call marks the component as validated, asks each policy's rule
 * set validator for rule results on it, fires the true actions of rules whose configured
 * components have all been validated, and re-checks rules held from earlier calls. Rules that
 * matched but still wait on other components stay in activeRules; they leave it when they fire or
 * stop matching. Both sets grow across calls, so an instance serves one request and the order of
 * components decides when rules fire.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.validator.RuleSetValidator;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.ValueValidator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpAPICustomProtectionValidator {

    private static final Logger LOGGER = Logger.getLogger(HttpAPICustomProtectionValidator.class.getName());

    private final Collection<WAFProtectionPolicy> ingressPolicies;
    /**
     * Rules that matched on some components but still await others, each with a result that
     * collects the per-component results.
     */
    private final Map<Rule, ValidationResult> activeRules;
    private final HttpRequestDefinition requestDefinition;
    /**
     * Components passed to validateComponent so far; isAllComponentValidated compares a rule's
     * configured components against this set.
     */
    private final Set<HttpRequestDefinition.HTTP_REQUEST_COMPONENT> validatedComponents;

    public HttpAPICustomProtectionValidator(HttpRequestDefinition request, Collection<WAFProtectionPolicy> ingressPolicies) {
        this.requestDefinition = request;
        this.ingressPolicies = ingressPolicies;
        this.activeRules = new HashMap<>();
        this.validatedComponents = new HashSet<>();
    }

    public void validateComponent(HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpRequestComponent) throws APIValidationException, ParseException, RuleException {
        // Added before validating so the current component counts toward the completeness check.
        validatedComponents.add(httpRequestComponent);
        for (WAFProtectionPolicy policy : ingressPolicies) {
            if (policy.getRuleSet() != null) {
                RuleSet ruleSet = policy.getRuleSet();
                try {
                    RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
                    RuleSetValidator validator = ruleEngineManager.getRuleSetValidatorInstance(ruleSet, requestDefinition);
                    Map<Rule, ValidationResult> componentValidationResult = validator.validateComponent(httpRequestComponent);
                    // Fires and removes complete rules from the fresh results, so only incomplete
                    // matches reach activeRules below.
                    validateComponentResult(componentValidationResult);
                    // Runs before putAll, so rules first seen on this component are not checked
                    // against it a second time.
                    validateActiveRules(httpRequestComponent, requestDefinition);
                    if (!componentValidationResult.isEmpty()) {
                        activeRules.putAll(componentValidationResult);
                    }
                } catch (ValidationException e) {
                    LOGGER.log(Level.SEVERE, "Custom protection validation failed for Component: {0}, Policy: {1}", new Object[]{httpRequestComponent, policy.getName()});
                    // Only ValidationException is wrapped and logged with component and policy
                    // name; ParseException and RuleException pass through unchanged.
                    throw new APIValidationException(APIValidationErrorCode.CUSTOM_PROTECTION_VALIDATION_FAILED, e);
                }
            }
        }
    }

    /**
     * For example, a rule configured for components A and B that matched on A is held; validating
     * B either fires and removes it, records B's result on it if still incomplete, or removes it
     * on no match. A null result leaves the entry untouched.
     */
    private void validateActiveRules(HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpRequestComponent, HttpRequestDefinition requestDefinition) throws ValidationException, ParseException, RuleException {
        for (Iterator<Map.Entry<Rule, ValidationResult>> it = activeRules.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Rule, ValidationResult> entry = it.next();
            Rule rule = entry.getKey();
            // Assumes every held rule's validator is a ValueValidator; the cast fails otherwise.
            ValueValidator validator = (ValueValidator) rule.getRuleEngineManager().getValidatorInstance(rule, requestDefinition);
            ValidationResult result = validator.validateComponent(httpRequestComponent);
            if (result != null) {
                if (result.isMatched()) {
                    if (isAllComponentValidated(rule, result)) {
                        doActions(rule, result);
                        it.remove();
                    } else {
                        entry.getValue().addComponentResult(httpRequestComponent, result);
                    }
                } else {
                    it.remove();
                }
            }
        }
    }

    private void validateComponentResult(Map<Rule, ValidationResult> componentValidationResult) throws ValidationException {
        if (!componentValidationResult.isEmpty()) {
            for (Iterator<Map.Entry<Rule, ValidationResult>> it = componentValidationResult.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Rule, ValidationResult> entry = it.next();
                Rule rule = entry.getKey();
                ValidationResult result = entry.getValue();
                if (isAllComponentValidated(rule, result)) {
                    doActions(rule, result);
                    it.remove();
                }
            }
        }
    }

    /**
     * Only a ValueRule can be complete; any other rule type returns false and so never fires
     * through this check.
     */
    private boolean isAllComponentValidated(Rule rule, ValidationResult result) throws ValidationException {
        if ((rule instanceof ValueRule)) {
            ValueRule valueRule = (ValueRule) rule;
            if (validatedComponents.containsAll(valueRule.getRuleConfiguredComponents())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the rule's true actions in list order; a null list does nothing, and the first action
     * throwing GeneralException stops the rest and is rethrown as ValidationException with
     * ERROR_VALIDATION_ACTION.
     */
    public void doActions(Rule rule, ValidationResult result) throws ValidationException {
        List<Action> actions = rule.getTrueActions();
        if (actions != null) {
            for (Action action : actions) {
                try {
                    action.doAction(requestDefinition, rule, result);
                } catch (GeneralException e) {
                    throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
                }
            }
        }
    }
}
