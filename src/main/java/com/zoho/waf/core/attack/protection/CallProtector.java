/*
 * Guards one call to a sink, with the call's data fixed at construction. protectBefore runs before
 * the call and may block it by throwing; protectAfter runs afterwards with the call's error, or
 * null, and only records events. Each event's severity depends on whether the call failed, whether
 * attacks were seen at the source, and whether sink inspection is on.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFOrgEvent;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CallProtector <D,CE,E extends WAFOrgEvent> extends AttackProtector<D,E>  {
	
	private static final Logger LOGGER = Logger.getLogger(CallProtector.class.getName());
	
	protected final D data;
	
	public CallProtector(AttackTaintTracker attackTaintTracker, AttackProtection config,D data) throws AttackProtectionException{
		super(attackTaintTracker,config);
		this.data = data;
	}
	
	public final void protectBefore() throws AttackProtectionException {
		// Blocking needs both flags, and with either one off the call always proceeds. Only the
		// first attack the finder yields is reported before the exception is thrown.
		if (attackProtection.isBlockAttack() && attackProtection.isSinkInspectEnabled()) {
			if (isAttackDetectedAtSource()) {
				AttackFinderStrategy attackFinder = getAttackFinder(this.data);
				if (attackFinder.hasNext()) {
					AbstractAttack attack = attackFinder.next();
					E event = newAttackEventOnBeforeExecution(attack, this.data);
					/**
					 * Severity high
					 */
					event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
					pushBlockedEvent(event,attack);
					
					AttackProtectionErrorCode blockErrorCode = getAttackBlockErrorCode();
					LOGGER.log(Level.SEVERE,"{0} Attack Blocked. Attack: {1}",new Object[] {this.getAttackType().name(),attack.toString()});
					
					throw new AttackProtectionException(blockErrorCode);
				}
			}
		}
	}
	
	/**
	 * Severity by case: a failed call with source attacks and sink inspection gives HIGH for each
	 * attack found in the data, and without inspection MEDIUM for each source attack; a failed
	 * call with no source attacks gives one LOW attempt with no attack. A successful call with
	 * source attacks gives CRITICAL for each attack found, or LOW for each source attack without
	 * inspection; a successful call with no source attacks records nothing. Block settings are not
	 * consulted here.
	 */
	public final void protectAfter(CE error) {

		if (this.isSuspiciousError(error)) {
			if (isAttackDetectedAtSource()) {
				if (attackProtection.isSinkInspectEnabled()) {
					AttackFinderStrategy attackFinder = getAttackFinder(this.data);
					while (attackFinder.hasNext()) {
						
						AbstractAttack attack = attackFinder.next();
						E event = newAttackEventOnAfterExecution(attack, this.data, error);
						/**
						 * Severity high
						 */
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
						pushSuspectedEvent(event, attack);
					}
				}
				else {
					// Without sink inspection, every source attack is reported as an attempt,
					// whether or not the data carries it.
					Collection<AbstractAttack> carriedAttacks = getDetectedAttacksAtSource();
					for (AbstractAttack attack : carriedAttacks) {
						E event = newAttackAttemptEventOnAfterExecution(attack, this.data, error);
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.MEDIUM);
						pushSuspectedEvent(event, attack);
					}
				}
			}
			else {
				// No attack is available here, so the event is pushed without its attack fields
				// being filled.
				E event = newAttackAttemptEventOnAfterExecution(null, this.data, error);
				event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.LOW);
				pushSuspectedEvent(event);
			}
		}
		else {
			if (isAttackDetectedAtSource()) {
				if (attackProtection.isSinkInspectEnabled()) {
					AttackFinderStrategy attackFinder = getAttackFinder(this.data);
					while (attackFinder.hasNext()) {
						AbstractAttack attack = attackFinder.next();
						E event = newAttackEventOnAfterExecution(attack, this.data);
						/**
						 * Severity critical to analyze
						 */
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.CRITICAL);
						pushSuspectedEvent(event, attack);
					}
				}
				else {
					Collection<AbstractAttack> carriedAttacks = getDetectedAttacksAtSource();
					for (AbstractAttack attack : carriedAttacks) {
						E event = newAttackAttemptEventOnAfterExecution(attack, this.data);
						event.setSeverity(WAFOrgEvent.SEVERITY_TYPE.LOW);
						pushSuspectedEvent(event, attack);
					}
				}
			}
		}
	}
	
	/**
	 * By default any non-null error counts as suspicious; subclasses may narrow this.
	 */
	protected boolean isSuspiciousError(CE error) {
		return error != null;
	}
	
	protected abstract E newAttackEventOnBeforeExecution(AbstractAttack attack, D data);
	
	protected abstract E newAttackAttemptEventOnAfterExecution(AbstractAttack attack, D data);
	
	protected abstract E newAttackAttemptEventOnAfterExecution(AbstractAttack attack, D data, CE error);
	
	protected abstract E newAttackEventOnAfterExecution(AbstractAttack attack, D data);
	
	protected abstract E newAttackEventOnAfterExecution(AbstractAttack attack, D data, CE error);
}
