/*
 * Binds the shared String-argument protector to code injection: its attack type, its block error
 * code and factories for CodeExecutionEvent. An event built before execution has no call status.
 * One built after a successful run carries SUCCESS, and one built after a failed run carries the
 * error text instead. The "Attack" and "Attempt" labels follow which factory the base class
 * chooses to call.
 */
package com.zoho.waf.agent.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.CallEvent;
import com.zoho.waf.core.event.CodeExecutionEvent;

public class CodeInjectionProtector extends BaseCallProtector<CodeExecutionEvent> {

	public CodeInjectionProtector(WAFAgentProxy agentProxy, AttackProtection attackProtection, String code) throws AttackProtectionException {
		super(agentProxy, attackProtection, code);
	}

	@Override
	protected Attack getAttackType() {
		return Attack.CODE_INJECTION;
	}
	
	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.CODE_INJECTION_ATTACK_BLOCKED;
	}	

	@Override
	protected CodeExecutionEvent newAttackEventOnBeforeExecution(AbstractAttack attack, String code) {
		// The cast selects the status-typed constructor; a bare null would match both this
		// overload and the String error overload used below, which is ambiguous.
		return new CodeExecutionEvent("Code Injection Attack", attack, code, (CallEvent.CALL_STATUS)null);
	}
	
	@Override
	protected CodeExecutionEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String code) {
		return new CodeExecutionEvent("Code Injection Attempt", attack, code, CallEvent.CALL_STATUS.SUCCESS);
	}	
	
	@Override
	protected CodeExecutionEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String code, String error) {
		// In the failure variant, the error message takes the place of the call status.
		return new CodeExecutionEvent("Code Injection Attempt", attack, code, error);
	}	
	
	@Override
	protected CodeExecutionEvent newAttackEventOnAfterExecution(AbstractAttack attack, String code) {
		return new CodeExecutionEvent("Code Injection Attack", attack, code, CallEvent.CALL_STATUS.SUCCESS);
	}	
	
	@Override
	protected CodeExecutionEvent newAttackEventOnAfterExecution(AbstractAttack attack, String code, String error) {
		return new CodeExecutionEvent("Code Injection Attack", attack, code, error);
	}	

}
