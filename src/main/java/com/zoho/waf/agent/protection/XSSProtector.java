/*
 * Inspects content written to an HTTP response for payloads of attacks already detected at the
 * request source, then blocks or reports them according to the protection settings. protect is the
 * entry point. It acts only when an attack was detected at the source and sink inspection is
 * enabled. It takes a finder from the base class's getAttackFinder, which is built from either the
 * payload-substring strategy or the taint strategy defined below. Responses that are HTML, or that
 * have no content type, raise "XSS Attack" events. Other content types only raise "XSS Attempt"
 * events.
 */
package com.zoho.waf.agent.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.attack.protection.AttackProtector;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class XSSProtector extends AttackProtector<String, AppAPIAccessEvent> {

	private static final Logger LOGGER = Logger.getLogger(XSSProtector.class.getName());
	
	public XSSProtector(WAFAgentProxy agentProxy, AttackProtection attackProtection) throws AttackProtectionException {
		// When taint tracking is off, the base class receives null in place of the tracker.
		super(agentProxy.isAttackTaintEnabled() ? agentProxy.getAttackTaintTracker() : null, attackProtection);
	}

	@Override
	protected Attack getAttackType() {
		return Attack.CROSS_SITE_SCRIPTING;
	}

	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.XSS_ATTACK_BLOCKED;
	}
	
	public void protect(HttpAPIDefinition inputHttpAPI, String responseWriteContent) throws AttackProtectionException {
		// If either condition fails, the write goes through with no inspection and no events.
		if(isAttackDetectedAtSource() && attackProtection.isSinkInspectEnabled()) {
			if(isHtmlOrNoResponseContentType(inputHttpAPI)) {
				
				AttackProtector<String, AppAPIAccessEvent>.AttackFinderStrategy attackFinder = getAttackFinder(responseWriteContent);
				if(attackFinder.hasNext()) {
					// In block mode only the first finding is reported: it is pushed as a blocked
					// HIGH-severity event, and the thrown exception carries the XSS block code
					// back to the caller.
					if(attackProtection.isBlockAttack()) {
						AbstractAttack attack = attackFinder.next();
						AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("XSS Attack", inputHttpAPI, attack);
						apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
						pushBlockedEvent(apiAccessEvent, attack);
						AttackProtectionErrorCode blockErrorCode = getAttackBlockErrorCode();
						LOGGER.log(Level.SEVERE, "{0} Attack Blocked. Attack: {1}", new Object[] { getAttackType().name(), attack.toString()});
						throw new AttackProtectionException(blockErrorCode);				
					}
					else {
						// In monitor mode every finding is pushed as a CRITICAL suspected event. A
						// do-while fits here because hasNext has just returned true, so the first
						// next call has an element.
						AbstractAttack attack;
						do {
							attack = attackFinder.next();
							AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("XSS Attack", inputHttpAPI, attack);
							apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.CRITICAL);
							pushSuspectedEvent(apiAccessEvent, attack);
						}
						while(attackFinder.hasNext());					
					}
				}
			}
			else {
				// For non-HTML content, findings become MEDIUM "Attempt" events and are never
				// blocked, even when block mode is on.
				AttackProtector<String, AppAPIAccessEvent>.AttackFinderStrategy attackFinder = getAttackFinder(responseWriteContent);				
				while(attackFinder.hasNext()) {
					AbstractAttack attack = attackFinder.next();
					AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("XSS Attempt", inputHttpAPI, attack);
					apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.MEDIUM);
					pushSuspectedEvent(apiAccessEvent, attack);				
				}				
			}
		}
	}
	
	/**
	 * Returns true for a missing content type or one that starts with "text/html". For example,
	 * "text/html; charset=UTF-8" counts as HTML, while "application/json" does not. The prefix
	 * test is case-sensitive.
	 */
	private boolean isHtmlOrNoResponseContentType(HttpAPIDefinition inputHttpAPI) {
		HttpResponseDefinition response = inputHttpAPI.getResponse();
		String responseContentType = response.getContentType();		
		if(responseContentType == null) {
			return true; //No content-type header is treated as html
		}
		if(responseContentType.startsWith("text/html")) { //text/html is the html content-type
			return true;
		}
		return false;
	}
	
	@Override
	protected AttackProtector<String, AppAPIAccessEvent>.PayloadPresentStrategy<String> getPayloadPresentBasedAttackFinderStategry(String responseWriteContent) {
		// Each payload detected at the source is searched for as a substring of the outgoing
		// content; for example, a page containing "<b>hi</b><script>" carries the payload
		// "<script>".
		return new AttackProtector<String, AppAPIAccessEvent>.PayloadPresentStrategy<String>(getDetectedAttacksAtSource(), responseWriteContent) {

			@Override
			protected boolean resourceCarriesPayload(String responseWriteContent, String payload) {
				return responseWriteContent.contains(payload);
			}

		};
	}	
	
	@Override
	protected AttackProtector<String, AppAPIAccessEvent>.AttackTaintStrategy<String> getTaintBasedAttackFinderStrategy(String responseWriteContent) {
		return new AttackProtector<String, AppAPIAccessEvent>.AttackTaintStrategy<String>(responseWriteContent) {

			@Override			
			protected Collection<AbstractAttack> getAttackTaintsFromResource(String responseWriteContent) {
				// The outer-this qualifier routes the lookup to the protector's taint tracking for
				// the response content.
				return XSSProtector.this.getAttackTaintsFromObject(responseWriteContent);
			}

		};
	}	
	
}
