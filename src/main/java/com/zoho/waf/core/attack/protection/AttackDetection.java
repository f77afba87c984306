/*
 * Pairs an attack type with the rule used to detect it. Both are stored as given, with no checks,
 * and are read back through the two getters.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;

public class AttackDetection  {
	
	private Attack attackType;
	private Rule detectionRule;
	
	public AttackDetection(Attack attackType,Rule detectionRule) throws RuleException {
		this.attackType = attackType;
		this.detectionRule = detectionRule;
	}

	public Attack getAttackType() {
		return attackType;
	}
	
	public Rule getDetectionRule() {
		return detectionRule;
	}
}
