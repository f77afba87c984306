/*
 * Declares a tracker that records attacks through tractAttack and returns the taints recorded for
 * a given object.
 */
package com.zoho.waf.core.attack.taint;

import com.zoho.waf.core.attack.AbstractAttack;

import java.util.Collection;

public interface AttackTaintTracker {

	void tractAttack(AbstractAttack attack);

	Collection<AttackTaint> getTrackedAttackTaints(Object string);
}
