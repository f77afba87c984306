/*
 * Keeps the WAF verdict for one request together with the attacks behind it. The status starts at
 * allowed, and suspected never lowers a blocked status. status() overwrites both the verdict and
 * the matching attack list outright. Each attack list stays null until the first attack of its
 * kind is recorded.
 */
package com.zoho.waf.agent.http;

import com.zoho.waf.api.http.WAFStatus;
import com.zoho.waf.core.attack.Attack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public abstract class AbstractStatusTracker implements WAFStatusTracker {

	private WAFStatus status = WAFStatus.allowed;
	private Collection<Attack> blockedAttacks;
	private Collection<Attack> suspectedAttacks;

	public void blocked() {
		status=WAFStatus.blocked;
	}

	public void blocked(Attack blockedAttack) {
		// The status is set only when the list is first created; later attacks are just appended.
		if(blockedAttacks == null) {
			blockedAttacks = new ArrayList<>();
			status=WAFStatus.blocked;
		}
		blockedAttacks.add(blockedAttack);
	}

	public void suspected(Attack suspectedAttack) {
		if(suspectedAttacks == null) {
			suspectedAttacks = new ArrayList<>();
			// Example: blocked and then suspected leaves blocked; suspected and then blocked ends
			// as blocked.
			if(status != WAFStatus.blocked) {
				status=WAFStatus.suspected;
			}
		}
		suspectedAttacks.add(suspectedAttack);
	}

	public void status(WAFStatus status, Attack ...attacks ) {
		this.status = status;
		if(this.status == WAFStatus.blocked) {
			blockedAttacks= new ArrayList<>(Arrays.asList(attacks));
		}else if(this.status == WAFStatus.suspected) {
			suspectedAttacks = new ArrayList<>(Arrays.asList(attacks));
		}
	}

	public Collection<Attack> getBlockedAttacks(){
		return blockedAttacks;
	}

	public Collection<Attack> getSuspectedAttacks(){
		return suspectedAttacks;
	}

	public WAFStatus getTrackedStatus() {
		return status;
	}

}
