/*
 * Holds one attack type's protection settings, read from a DataFormat keyed by ATTACK_TYPE,
 * SINK_INSPECT and BLOCK_ATTACK, and written back under the same keys. The newInstance factories
 * choose the class by attack type, while the constructors build this class directly.
 */
package com.zoho.waf.core.attack.protection;

import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

public class AttackProtection implements DataFormattable {
	
	private static final String ATTACK_TYPE = "ATTACK_TYPE";
	private static final String SINK_INSPECT = "SINK_INSPECT"; 
	private static final String BLOCK_ATTACK = "BLOCK_ATTACK";
	
	private Attack attackType;
	private boolean sinkInspect;
	private boolean blockAttack;
	
	public AttackProtection(DataFormat attackProtectionData) {
		this(Attack.valueOf(attackProtectionData.getString(ATTACK_TYPE)),attackProtectionData);
	}
	
	public AttackProtection(Attack attackType, DataFormat attackProtectionData) {
		this.attackType = attackType;
		// getData writes these two flags only when they are false, so reading its output back
		// gives the same settings only if toBoolean returns its first argument, true, for an
		// absent key.
		this.sinkInspect = WAFCommonUtil.toBoolean(true,attackProtectionData.get(SINK_INSPECT));
		this.blockAttack = WAFCommonUtil.toBoolean(true,attackProtectionData.get(BLOCK_ATTACK));
	}
	
	public Attack getAttackType() {
		return this.attackType;
	}
	
	public boolean isSinkInspectEnabled() {
		return this.sinkInspect;
	}
	
	public boolean isBlockAttack() {
		return this.blockAttack;
	}
	

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		getData(data);
		return data;
	}

	public void getData(DataFormat data) {

		// The attack type is always written, by enum name, so the result can be passed back to the
		// one-argument constructor or to newInstance.
		data.put(ATTACK_TYPE, getAttackType().name());
		
		if(!isSinkInspectEnabled()) {
			data.put(SINK_INSPECT, isSinkInspectEnabled());
		}
		
		if(!isBlockAttack()) {
			data.put(BLOCK_ATTACK, isBlockAttack());
		}
	}
	
	/**
	 * Attack.valueOf throws IllegalArgumentException when the stored name matches no constant, and
	 * NullPointerException when the name is null.
	 */
	public static AttackProtection newInstance(DataFormat attackData) {
		return newInstance(Attack.valueOf(attackData.getString(ATTACK_TYPE)),attackData);
	}
	
	public static AttackProtection newInstance(Attack attackType, DataFormat attackData) {
		
		// SQL injection, SSRF and path traversal get a ResourceAttackProtection; XSS, OS command
		// and code injection get this class; any other constant falls through to null, and a null
		// attackType makes the switch throw NullPointerException.
		switch(attackType) {
			case SQL_INJECTION:
			case SERVER_SIDE_REQUEST_FORGERY:
			case PATH_TRAVERSAL:{
				return new ResourceAttackProtection(attackType,attackData);
			}
			case CROSS_SITE_SCRIPTING:
			case OS_COMMAND_INJECTION:
			case CODE_INJECTION:{
				return new AttackProtection(attackType,attackData);
			}
		}
		
		return null;
	}
}
