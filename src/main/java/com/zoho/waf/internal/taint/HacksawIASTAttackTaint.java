/*
 * Rebuilds an HttpAPIAttack from the JSON text stored as the first argument of a tainted source
 * entry, so a tracked taint yields its attack again.
 */
package com.zoho.waf.internal.taint;

import com.zoho.codesmellsniffer.TaintFlag;
import com.zoho.waf.api.protection.attack.HttpAPIAttack;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.taint.AttackTaint;
import com.zoho.waf.util.format.JSONDataFormat;

import org.json.JSONObject;

public class HacksawIASTAttackTaint implements AttackTaint {

	private final AbstractAttack attack;
	
	public HacksawIASTAttackTaint(TaintFlag taintFlag, TaintFlag.TaintedSourceInfo sourceInfo) {		
		// Expects args[0] to hold JSON object text, as written by HacksawIASTAttackTaintTracker.
		// Text that is not a JSON object makes the JSONObject constructor throw.
		String attackAsString = sourceInfo.getArgs()[0];
		attack = new HttpAPIAttack(new JSONDataFormat(new JSONObject(attackAsString)));
	}
	
	@Override
	public AbstractAttack getAttack() {
		return attack;
	}
}
