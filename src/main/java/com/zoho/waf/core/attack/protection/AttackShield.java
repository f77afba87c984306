/*
 * Shared base for detectors and protectors. It holds an optional taint tracker, whose presence
 * alone enables taint tracking, and it fills attack events before handing them to the current
 * WAFAPITransaction as blocked or suspected.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFOrgEvent;

public abstract class AttackShield <E extends WAFOrgEvent> {
	
	protected final AttackTaintTracker attackTaintTracker;
	
	public AttackShield(AttackTaintTracker attackTaintTracker) {
		this.attackTaintTracker = attackTaintTracker;
	}
	
	public boolean isAttackTaintEnabled() {
		return this.attackTaintTracker != null;
	}
	
	protected abstract Attack getAttackType();
	
	/**
	 * Marks the event as blocked, then tracks it as a blocked event on the current transaction.
	 */
	protected void pushBlockedEvent(E event, AbstractAttack attack) {
		
		/**
		 * Block Attack true
		 */
		fillEvent(event, attack, true);
		WAFAPITransaction.getInstance().trackBlockedEvent(event);
	}
	
	protected void pushSuspectedEvent(E event, AbstractAttack attack) {
		fillEvent(event, attack);
		pushSuspectedEvent(event);
	}
	
	/**
	 * Tracks the event as it is; this form is used directly when there is no attack to fill in.
	 */
	protected void pushSuspectedEvent(E event) {
		WAFAPITransaction.getInstance().trackSuspectedEvent(event);
	}
	
	private void fillEvent(E event, AbstractAttack attack) {
		fillEvent(event, attack, false);
	}
	
	protected void fillEvent(E event, AbstractAttack attack, boolean isAttackBlocked) {
		fillAttackFields(event, attack, isAttackBlocked);
	}
	
	/**
	 * The attack type written comes from this shield's getAttackType, not from the attack; the
	 * payload and carrier come from the attack.
	 */
	private void fillAttackFields(E event, AbstractAttack attack, boolean isAttackBlocked) {
		
		String payloadCarrier = attack.getPayloadCarrier();
		event.attack(getAttackType(),attack.getPayload(), payloadCarrier, isAttackBlocked);
	}
}
