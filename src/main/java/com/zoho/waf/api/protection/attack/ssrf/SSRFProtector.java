/*
 * Supplies the server-side request forgery specifics to a generic resource-access protector for
 * outgoing HTTP requests: the attack type, the block code, how to find attack payloads or taints,
 * and how to build events. Both finder strategies look only at the request's URL. Events before
 * execution carry a null access status. Events after execution carry SUCCESS or an error message
 * and are labelled either "SSRF Attack" or "SSRF Attempt" depending on which factory method the
 * base class calls.
 */
package com.zoho.waf.api.protection.attack.ssrf;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.resource.protection.ResourceAccessProtector;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.AttackProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.resource.APIResourceAccessEvent;
import com.zoho.waf.core.event.resource.ResourceAccessEvent;
import com.zoho.waf.core.type.def.HttpRequestDefinition;

import java.util.Collection;

public class SSRFProtector extends ResourceAccessProtector<HttpRequestDefinition, String> {

    public SSRFProtector(WAFAgentProxy agentProxy, ResourceAttackProtection ssfAttackProtection, HttpRequestDefinition apiResource) throws AttackProtectionException {
        super(agentProxy, ssfAttackProtection, apiResource);
    }

    @Override
    protected Attack getAttackType() {
        return Attack.SERVER_SIDE_REQUEST_FORGERY;
    }

    @Override
    protected AttackProtectionErrorCode getAttackBlockErrorCode() {
        return AttackProtectionErrorCode.SSRF_ATTACK_BLOCKED;
    }

    @Override
    protected AttackProtector<HttpRequestDefinition, ResourceAccessEvent>.PayloadPresentStrategy<HttpRequestDefinition> getPayloadPresentBasedAttackFinderStategry(HttpRequestDefinition apiResource) {
        // The strategy is given the attacks detected at the source, which are the payloads checked
        // against this request.
        return new AttackProtector<HttpRequestDefinition, ResourceAccessEvent>.PayloadPresentStrategy<HttpRequestDefinition>(getDetectedAttacksAtSource(), apiResource) {
            @Override
            protected boolean resourceCarriesPayload(HttpRequestDefinition apiResource, String payload) {
                String url = apiResource.getURL();
                return url.contains(payload);
            }
        };
    }

    @Override
    protected AttackProtector<HttpRequestDefinition, ResourceAccessEvent>.AttackTaintStrategy<HttpRequestDefinition> getTaintBasedAttackFinderStrategy(HttpRequestDefinition apiResource) {
        // Delegates taint lookup for the URL to the enclosing protector; SSRFProtector.this is
        // needed because this code runs inside an anonymous inner class.
        return new AttackProtector<HttpRequestDefinition, ResourceAccessEvent>.AttackTaintStrategy<HttpRequestDefinition>(apiResource) {
            @Override
            protected Collection<AbstractAttack> getAttackTaintsFromResource(HttpRequestDefinition apiResource) {
                String url = apiResource.getURL();
                return SSRFProtector.this.getAttackTaintsFromObject(url);
            }
        };
    }

    @Override
    protected APIResourceAccessEvent newAttackEventOnBeforeExecution(AbstractAttack attack, HttpRequestDefinition apiResource) {
        // The request has not run yet, so there is no status. The null is cast so the call picks
        // the status constructor over the String error-message overload.
        return new APIResourceAccessEvent("SSRF Attack", attack, apiResource, (ResourceAccessEvent.RESOURCE_ACCESS_STATUS) null);
    }

    @Override
    protected APIResourceAccessEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack,
            HttpRequestDefinition apiResource) {
        return new APIResourceAccessEvent("SSRF Attempt", attack, apiResource, ResourceAccessEvent.RESOURCE_ACCESS_STATUS.SUCCESS);
    }

    /**
     * Used when execution failed: the event carries the error message instead of a SUCCESS status.
     */
    @Override
    protected APIResourceAccessEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack,
            HttpRequestDefinition apiResource, String errorMessage) {
        return new APIResourceAccessEvent("SSRF Attempt", attack, apiResource, errorMessage);
    }

    @Override
    protected APIResourceAccessEvent newAttackEventOnAfterExecution(AbstractAttack attack,
            HttpRequestDefinition apiResource) {
        return new APIResourceAccessEvent("SSRF Attack", attack, apiResource, ResourceAccessEvent.RESOURCE_ACCESS_STATUS.SUCCESS);
    }

    @Override
    protected APIResourceAccessEvent newAttackEventOnAfterExecution(AbstractAttack attack,
            HttpRequestDefinition apiResource, String errorMessage) {
        return new APIResourceAccessEvent("SSRF Attack", attack, apiResource, errorMessage);
    }
}
