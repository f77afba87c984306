/*
 * Base for protectors that decide whether data reaching a sink carries an attack first seen at the
 * request source. Attacks seen at the source are read from the current WAFAPITransaction for this
 * protector's type. getAttackFinder returns an iterator-style finder that either matches those
 * attacks' payloads against the data or, when a taint tracker is present, reads the attacks that
 * taint the data. Subclasses supply the concrete finders and the error code used when blocking.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.attack.taint.AttackTaint;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.util.WAFCommonUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class AttackProtector <D,E extends WAFOrgEvent> extends AttackShield<E> {
	
	private static final Logger LOGGER = Logger.getLogger(AttackProtector.class.getName());
	
	protected final AttackProtection attackProtection;
	
	public AttackProtector(AttackProtection attackProtection) throws AttackProtectionException{
		// A null tracker turns taint tracking off, so getAttackFinder uses the payload strategy.
		this(null,attackProtection);
	}
	
	public AttackProtector(AttackTaintTracker attackTaintTracker, AttackProtection attackProtection) throws AttackProtectionException{
		
		super(attackTaintTracker);
		this.attackProtection = attackProtection;
		
		// getAttackType is the subclass override, called here during construction, so it must not
		// depend on subclass fields, which are not yet set; a mismatch with the configured type is
		// logged and rejected.
		if (this.getAttackType() != attackProtection.getAttackType()) {
			LOGGER.log(Level.SEVERE, "Invalid Attack Protection Type: \"{0}\". It should be \"{1}\"", new Object[] {this.getAttackType(), attackProtection.getAttackType()});
			throw new AttackProtectionException(AttackProtectionErrorCode.INVALID_ATTACK_PROTECTION_TYPE);
		}
	}
	
	protected boolean isAttackDetectedAtSource() {
		return WAFCommonUtil.isValid(getDetectedAttacksAtSource());
	}

	/**
	 * Returns null when there is no current transaction.
	 */
	protected Collection<AbstractAttack> getDetectedAttacksAtSource() {
		
		WAFAPITransaction wafAPITxn = WAFAPITransaction.getInstance();
		if (wafAPITxn != null) {
			return wafAPITxn.getTrackedAttacks(getAttackType());
		}
		
		return null;
	}	
	
	protected abstract AttackProtectionErrorCode getAttackBlockErrorCode();
	
	protected AttackFinderStrategy getAttackFinder(D data) {
		if (isAttackTaintEnabled()) {
			return getTaintBasedAttackFinderStrategy(data);
		}
		else {
			return getPayloadPresentBasedAttackFinderStategry(data);
		}
	}
	
	/**
	 * Both strategy getters return null unless overridden; CallProtector calls hasNext on the
	 * finder, so a subclass must override whichever one its taint setting selects.
	 */
	protected PayloadPresentStrategy<D> getPayloadPresentBasedAttackFinderStategry(D data) {
		return null;
	}
	
	protected AttackTaintStrategy<D> getTaintBasedAttackFinderStrategy(D data) {
		return null;
	}
	
	/**
	 * Needs a non-null tracker, so it is only usable when isAttackTaintEnabled is true; it returns
	 * null rather than an empty list when the object carries no taints.
	 */
	protected Collection<AbstractAttack> getAttackTaintsFromObject(Object object) {
		Collection<AttackTaint> attackTaints = super.attackTaintTracker.getTrackedAttackTaints(object);
		if (WAFCommonUtil.isValid(attackTaints)) {
			return attackTaints.stream().map(AttackTaint::getAttack).collect(Collectors.toList());
		}
		
		return null;
	}
	
	/**
	 * Walks the source attacks once, returning each attack whose payload resourceCarriesPayload
	 * finds in the data; the collection passed in must not be null, and skipped attacks are not
	 * revisited.
	 */
	protected abstract class PayloadPresentStrategy<D> extends AttackFinderStrategy {
		
		private final Iterator<AbstractAttack> detectedAttacksAtSource;
		private D data;
		
		public PayloadPresentStrategy(Collection<AbstractAttack> detectedAttacksAtSource, D data) {
			this.detectedAttacksAtSource = detectedAttacksAtSource.iterator();
			this.data = data;
		}
		
		protected abstract boolean resourceCarriesPayload(D data, String payload);
		
		@Override
		protected final AbstractAttack findAttack() {
			while (detectedAttacksAtSource.hasNext()) {
				AbstractAttack attack = detectedAttacksAtSource.next();
				if (resourceCarriesPayload(data, attack.getPayload())) {
					return attack;
				}
			}
			
			return null;
		}
	}
	
	protected abstract class AttackTaintStrategy<D> extends AttackFinderStrategy {
		
		private D data;
		private Iterator<AbstractAttack> carriedAttacksIterator;
		
		public AttackTaintStrategy(D data) {
			this.data = data;
		}

		protected abstract Collection<AbstractAttack> getAttackTaintsFromResource(D data);
		
		@Override
		public AbstractAttack findAttack() {
			
			// The taint lookup runs only once, on the first call; a null result becomes an empty
			// iterator, so later calls just return null.
			if (this.carriedAttacksIterator == null) {
				Collection<AbstractAttack> carriedAttacks = getAttackTaintsFromResource(this.data);
				if (carriedAttacks != null) {
					this.carriedAttacksIterator = carriedAttacks.iterator();
				}
				else {
					this.carriedAttacksIterator = Collections.emptyIterator();
				}
			}
			
			if (this.carriedAttacksIterator.hasNext()) {
				return this.carriedAttacksIterator.next();
			}
			
			return null;
		}	
	}
	
	/**
	 * hasNext does the work: each call finds and stores the next attack, and next only returns
	 * that stored value. With attacks A and B, calling hasNext and then next gives A, but calling
	 * hasNext twice after that stores B and then null, so B is lost; calling next before any
	 * hasNext gives null.
	 */
	protected abstract class AttackFinderStrategy  implements Iterator<AbstractAttack>{

		private AbstractAttack attack;
		
		protected abstract AbstractAttack findAttack();
		
		@Override
		public final boolean hasNext() {
			this.attack = findAttack();
			return attack != null;
		}

		@Override
		public final AbstractAttack next() {
			return attack;
		}
	}
}
