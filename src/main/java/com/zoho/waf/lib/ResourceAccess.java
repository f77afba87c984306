package com.zoho.waf.lib;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.resource.protection.ResourceAccessProtector;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.lib.error.CallErrorCode;
import com.zoho.waf.lib.error.ResourceAccessErrorCode;
import com.zoho.waf.lib.error.ResourceAccessException;

import java.util.Collection;

/**
 * This class is an abstract class that defines the operations related to access of local resource. Resource may be a file or a DB entity or a system storage.
 * @param <R> - Type of the resource which is the input for validation to the rule-engine (e.g.File object, String, resource name etc)
 * @param <E> - Type of the error that is got during access of the resource during after or error calls
 */
public abstract class ResourceAccess<R,E> implements Call<E,ResourceAccessException> {
    
    /**
     * Set once in the constructor from the agent singleton. It is final, so subclasses use this
     * proxy and cannot replace it.
     */
    protected final WAFAgentProxy agentProxy;
    /**
     * Null means no attack protection, and every check below then does nothing. Subclass
     * constructors assign it, after this constructor has already obtained the proxy.
     */
    protected ResourceAccessProtector<R,E> attackProtector;
    
    /**
     * Constructor to initialize the agent proxy, in order to communicate with the agent
     * @throws ResourceAccessException - Thrown on error case. 
     */
    public ResourceAccess() throws ResourceAccessException {
        // Fails at construction when the agent is not initialised, so no instance exists without a
        // proxy.
        try {
            this.agentProxy = WAFAgentProxy.getInstance();
        } catch (WAFAgentException ex) {
            throw new ResourceAccessException(CallErrorCode.AGENT_NOT_INITIALIZED,ex);
        }
    }
 
    /**
     * Before call of any resource access
     * @throws ResourceAccessException - Thrown on error case. 
     */
    @Override
    public void before() throws ResourceAccessException {
        // Tracking runs before validation, so an access is recorded even when validation then
        // rejects it.
        trackResourceAccess();
        validateResourceAccess();
    }
 
    /**
     * Track resource access operations. Track local resource access maybe a file, system storage or DB entity access.
     * @throws ResourceAccessException - Thrown on error case. 
     */
    private void trackResourceAccess() throws ResourceAccessException {
        // Both the agent-wide switch and the current API's own switch must be on. With no current
        // API (null), nothing is tracked.
        if (agentProxy.isAPIResourceAccessDiscoveryEnabled()) {
            WAFAppAPI appAPI = WAFAPITransaction.getInstance().getCurrentAppAPI();
            if ((appAPI != null) && appAPI.isResourceAccessDiscoveryEnabled()) {
                trackAPIResourceAccess(appAPI);
            }
        }
    }
    
    /**
     * Track the resource access for the given app API
     * @param appAPI - WAFAppAPI object
     * @throws ResourceAccessException - Thrown on error case. 
     */
    protected abstract void trackAPIResourceAccess(WAFAppAPI appAPI) throws ResourceAccessException;
 
    /**
     * Validates the resource access operations. Validate local resource access maybe a file, system storage or DB entity access.
     * @throws ResourceAccessException - Thrown on error case. 
     */
    private void validateResourceAccess() throws ResourceAccessException {
        // Built-in attack protection runs first. If it rejects, the egress policies are never
        // evaluated.
        checkAttackProtectionBeforeAccess();
        validateCustomProtection();
    }
    
    /**
     * Do custom protection validation for resource access after attack protection validation by default attack protection validations
     * @throws ResourceAccessException - Thrown on error case. 
     */
    protected void validateCustomProtection() throws ResourceAccessException {
        // The type definition is fetched even when there are no policies. Null policies mean
        // nothing is validated.
        TypeDefinition typeDef = getResourceAsTypeDef();
        Collection<WAFProtectionPolicy> policies = agentProxy.getWAFApp().getEgressPolicies();
        if (policies != null) {
            validatePolicy(policies, typeDef);
        }
    }
    
    /**
     * Policies are checked in collection order, and the first failure throws, so later policies do
     * not run. A policy without a rule set is skipped. Parse failures and rule or validation
     * failures map to different error codes.
     */
    protected void validatePolicy(Collection<WAFProtectionPolicy> policies, TypeDefinition typeDef) throws ResourceAccessException {
        for (WAFProtectionPolicy policy : policies) {
            RuleSet ruleSet = policy.getRuleSet();
            Validator validator;
            if (ruleSet != null) {
                try {
                    validator = WAFAgentRuleEngineManager.getInstance().getValidatorInstance(ruleSet, typeDef);
                    validator.validate();
                } catch (ParseException ex) {
                    throw new ResourceAccessException(ResourceAccessErrorCode.RESOURCE_PARSING_FAILED,ex);
                } catch (RuleException | ValidationException ex) {
                    throw new ResourceAccessException(ResourceAccessErrorCode.RESOURCE_ACCESS_VALIDATION_FAILED,ex);
                }
            }
        }
    }
    
    /**
     * Get the resource access resource as TypeDefinition to give it as input to the rule engine for validation of local resource access maybe a file, system storage or DB entity access.
     */
    protected abstract TypeDefinition getResourceAsTypeDef();
    
    /**
     * Checks Attack protection before the resource access. Validate local resource access maybe a file, system storage or DB entity access.
     * @throws ResourceAccessException - Thrown on error case. 
     */
    private void checkAttackProtectionBeforeAccess() throws ResourceAccessException {
        // A protector rejection surfaces as ATTACK_PROTECTION, wrapping the original exception.
        if (attackProtector != null) {
            try {
                attackProtector.protectBefore();
            } catch (AttackProtectionException ex) {
                throw new ResourceAccessException(CallErrorCode.ATTACK_PROTECTION, ex);
            }
        }
    }
 
    /**
     * Perform any operations after resource access. Validate local resource access maybe a file, system storage or DB entity access.
     * @throws ResourceAccessException - Thrown on error case. 
     */
    @Override
    public void after() throws ResourceAccessException {
        // After access only attack protection runs; there is no tracking and no policy validation.
        checkAttackProtectionAfterAccess();
    }
    
    /**
     * Check attack protection after resource access, without an error object
     * @throws ResourceAccessException - Thrown on error case. 
     */
    private void checkAttackProtectionAfterAccess() throws ResourceAccessException {
        if (attackProtector != null) {
            // A null error tells the protector the access completed without error.
            attackProtector.protectAfter(null);
        }
    }
    
    /**
     * On error during resource access get the error of the resource access and do the attack protection validations.
     * @param error - Error object of generic type that was passed by sub classes
     * @throws ResourceAccessException - Thrown on error case. 
     */
    @Override
    public void error(E error) throws ResourceAccessException {
        checkAttackProtectionOnError(error);
    }
    
    /**
     * Checks attack protection by passing the error object of the resource access to the attack protector.
     * @param error - Generic error that was passed by sub classes
     * @throws ResourceAccessException - Thrown on error case. 
     */
    private void checkAttackProtectionOnError(E error) throws ResourceAccessException {
        if (attackProtector != null) {
            // The subclass's error object is passed on unchanged.
            attackProtector.protectAfter(error);
        }
    }
}
