/*
 * Base for detectors that report an attack once a subclass's detect method finds one, taking the
 * attack type from the supplied AttackDetection.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.api.protection.attack.HttpAPIAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.util.error.GeneralException;

public abstract class AttackDetector<E extends WAFOrgEvent> extends AttackShield<E> {
	
	protected final AttackDetection attackDetection;
	
	public AttackDetector(AttackTaintTracker attackTaintTracker, AttackDetection detection) {
		super(attackTaintTracker);
		this.attackDetection = detection;
	}
	
	@Override
	protected final Attack getAttackType() {
		return this.attackDetection.getAttackType();
	}
	
	protected abstract void detect() throws GeneralException;
	
	/**
	 * Records a found attack in order: first a suspected event filled from the attack, then the
	 * attack on the current transaction, and, only when a taint tracker was given, the attack in
	 * that tracker.
	 */
	protected void attackDetected(HttpAPIAttack attack) {
		E event = newEvent();
		pushSuspectedEvent(event, attack);
		WAFAPITransaction wafAPITxn = WAFAPITransaction.getInstance();
		wafAPITxn.trackSuspectedAttack(attack);
		
		if (isAttackTaintEnabled()) {
			super.attackTaintTracker.tractAttack(attack);
		}
	}
	
	protected abstract E newEvent();

}
