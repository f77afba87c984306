/*
 * Records attacks in the shared TaintHolder.TAINTFLAG_MAP and reads them back. tractAttack stores
 * a TaintFlag under the attack's payload, and that flag's source info carries the attack's JSON
 * form. getTrackedAttackTaints looks up an object in the same map and wraps each source entry as a
 * HacksawIASTAttackTaint.
 */
package com.zoho.waf.internal.taint;

import com.zoho.codesmellsniffer.TaintFlag;
import com.zoho.codesmellsniffer.util.TaintHolder;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.taint.AttackTaint;
import com.zoho.waf.core.attack.taint.AttackTaintTracker;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class HacksawIASTAttackTaintTracker implements AttackTaintTracker {

	@Override
	public void tractAttack(AbstractAttack attack) {
		String payload = attack.getPayload();
		TaintFlag taintFlag = new TaintFlag();
		// The single argument is the attack's JSON text, which HacksawIASTAttackTaint later reads
		// back as args[0].
		taintFlag.addTaintedSourceInfo("()", new Object[] {attack.getData(FormatFactory.JSON).getOriginal().toString()}, null, null, -1, payload, false, -1);
		taintFlag.setRule(0);
		TaintHolder.TAINTFLAG_MAP.put(payload, taintFlag);
	}
	
	@Override
	public Collection<AttackTaint> getTrackedAttackTaints(Object obj) {
		// Returns null rather than an empty collection when obj has no flag; otherwise it returns
		// one taint per source info key.
		TaintFlag taintFlag = (TaintFlag) TaintHolder.TAINTFLAG_MAP.get(obj);
		if(taintFlag != null) {
			Set<TaintFlag.TaintedSourceInfo> sourceDatas = taintFlag.getSourceData().keySet();
			Collection<AttackTaint> attackTaints = new ArrayList<>();
			for(TaintFlag.TaintedSourceInfo sourceinfo: sourceDatas) {
				attackTaints.add(new HacksawIASTAttackTaint(taintFlag, sourceinfo));
			}
			return attackTaints;
		}
		return null;
	}
}
