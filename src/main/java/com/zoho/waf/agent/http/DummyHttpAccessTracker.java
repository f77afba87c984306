/*
 * Meets the tracker contract with no effect: every recording call is ignored, and every getter
 * returns null, including the status, so callers get null rather than allowed.
 */
package com.zoho.waf.agent.http;

import com.zoho.waf.api.http.HttpAPIFileUpload;
import com.zoho.waf.api.http.WAFStatus;
import com.zoho.waf.core.attack.Attack;

import java.util.Collection;

class DummyHttpAccessTracker implements HttpAccessTracker{

	public void trackFileUpload(HttpAPIFileUpload fileUpload) {
		
	}

	@Override
	public void blocked() {
		
	}

	@Override
	public void blocked(Attack blockedAttack) {
		
	}

	@Override
	public void suspected(Attack suspectedAttack) {
		
	}

	@Override
	public Collection<Attack> getBlockedAttacks() {
		return null;
	}

	@Override
	public Collection<Attack> getSuspectedAttacks() {
		return null;
	}

	@Override
	public WAFStatus getTrackedStatus() {
		return null;
	}
}
