package com.zoho.waf.agent.resource.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.attack.protection.CallProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.resource.ResourceAccessEvent;

/**
 * Protects the app's access to a resource (a query, a URL, a file) against the attacks the request carries: before
 * the access it refuses a resource that carries a detected payload, after it reports what the access returned.
 *
 * @param <D>  the resource accessed
 * @param <CE> the error of a failed access
 */
public abstract class ResourceAccessProtector<D, CE> extends CallProtector<D, CE, ResourceAccessEvent> {

	public ResourceAccessProtector(WAFAgentProxy agentProxy, ResourceAttackProtection attackProtection, D data) throws AttackProtectionException {
		super(agentProxy.isAttackTaintEnabled() ? agentProxy.getAttackTaintTracker() : null, attackProtection, data);
	}
}
