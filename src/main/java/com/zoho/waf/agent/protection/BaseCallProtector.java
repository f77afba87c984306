/*
 * Shares the detection setup for protectors that inspect one String argument of a call, such as a
 * command or a piece of code. The constructor gives the base class the agent's taint tracker only
 * when taint tracking is enabled, and null otherwise. Both attack-finder strategies are fixed here
 * as final, so subclasses only supply the attack type, the block error code and the event
 * factories.
 */
package com.zoho.waf.agent.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.attack.protection.AttackProtector;
import com.zoho.waf.core.attack.protection.CallProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.WAFOrgEvent;

import java.util.Collection;

public abstract class BaseCallProtector<E extends WAFOrgEvent> extends CallProtector<String, String, E> {

	public BaseCallProtector(WAFAgentProxy agentProxy, AttackProtection attackProtection, String data) throws AttackProtectionException {
		super(agentProxy.isAttackTaintEnabled() ? agentProxy.getAttackTaintTracker() : null, attackProtection, data);
	}
	
	@Override
	protected final AttackProtector<String, E>.PayloadPresentStrategy<String> getPayloadPresentBasedAttackFinderStategry(String data) {
		// A payload counts as found when it occurs as a plain substring of the call argument; for
		// example, the payload "; ls" is found in "echo hi; ls".
		return new AttackProtector<String, E>.PayloadPresentStrategy<String>(getDetectedAttacksAtSource(), data) {

			@Override
			protected boolean resourceCarriesPayload(String data, String payload) {
				return data.contains(payload);
			}
			
		};
	}	
	
	@Override
	protected final AttackProtector<String, E>.AttackTaintStrategy<String> getTaintBasedAttackFinderStrategy(String data) {
		return new AttackProtector<String, E>.AttackTaintStrategy<String>(data) {

			@Override
			protected Collection<AbstractAttack> getAttackTaintsFromResource(String data) {
				// The outer-this qualifier makes the anonymous strategy call the protector's own
				// taint lookup rather than a member of the strategy.
				return BaseCallProtector.this.getAttackTaintsFromObject(data);
			}

		};
	}

}
