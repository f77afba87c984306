package com.zoho.waf.agent.resource.protection;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.util.format.DataFormat;

/**
 * The protection against an attack that comes through a resource the app accesses (SQL injection, SSRF, path
 * traversal).
 */
public class ResourceAttackProtection extends AttackProtection {

	public ResourceAttackProtection(Attack attackType, DataFormat attackProtectionData) {
		super(attackType, attackProtectionData);
	}
}
