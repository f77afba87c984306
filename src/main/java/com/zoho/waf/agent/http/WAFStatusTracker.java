/*
 * Contract for recording whether a request was blocked or suspected, along with the attacks behind
 * each, and for reading that verdict back.
 */
package com.zoho.waf.agent.http;

import com.zoho.waf.api.http.WAFStatus;
import com.zoho.waf.core.attack.Attack;

import java.util.Collection;

public interface WAFStatusTracker {
	
	public void blocked();

	public void blocked(Attack blockedAttack);

	public void suspected(Attack suspectedAttack) ;

	public Collection<Attack> getBlockedAttacks();

	public Collection<Attack> getSuspectedAttacks();

	public WAFStatus getTrackedStatus();

}
