/*
 * Binds the shared String-argument protector to OS command injection, supplying its attack type,
 * its block error code and factories for OSCommandExecutionEvent. Before-execution events carry no
 * status, events after a successful run carry SUCCESS, and events after a failed run carry the
 * error message. Events are labelled "Attack" or "Attempt" according to which factory the base
 * class calls.
 */
package com.zoho.waf.agent.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.AttackProtection;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.CallEvent;
import com.zoho.waf.core.event.OSCommandExecutionEvent;

public class OSCommandInjectionProtector extends BaseCallProtector<OSCommandExecutionEvent> {

	public OSCommandInjectionProtector(WAFAgentProxy agentProxy, AttackProtection attackProtection, String command) throws AttackProtectionException {
		super(agentProxy, attackProtection, command);
	}

	@Override
	protected Attack getAttackType() {
		return Attack.OS_COMMAND_INJECTION;
	}
	
	@Override
	protected AttackProtectionErrorCode getAttackBlockErrorCode() {
		return AttackProtectionErrorCode.OS_COMMAND_INJECTION_ATTACK_BLOCKED;
	}	

	@Override
	protected OSCommandExecutionEvent newAttackEventOnBeforeExecution(AbstractAttack attack, String command) {
		// The cast is needed so that null resolves to the CALL_STATUS constructor and not to the
		// overload that takes an error String.
		return new OSCommandExecutionEvent("OS Command Injection Attack", attack, command, (CallEvent.CALL_STATUS)null);
	}
	
	@Override
	protected OSCommandExecutionEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String command) {
		// Same payload and status as the attack variant; only the label differs, so the base class
		// decides which kind of event is recorded.
		return new OSCommandExecutionEvent("OS Command Injection Attempt", attack, command, CallEvent.CALL_STATUS.SUCCESS);
	}	
	
	@Override
	protected OSCommandExecutionEvent newAttackAttemptEventOnAfterExecution(AbstractAttack attack, String command, String error) {
		// Used when the command failed; the error text replaces the status argument.
		return new OSCommandExecutionEvent("OS Command Injection Attempt", attack, command, error);
	}	
	
	@Override
	protected OSCommandExecutionEvent newAttackEventOnAfterExecution(AbstractAttack attack, String command) {
		return new OSCommandExecutionEvent("OS Command Injection Attack", attack, command, CallEvent.CALL_STATUS.SUCCESS);
	}	
	
	@Override
	protected OSCommandExecutionEvent newAttackEventOnAfterExecution(AbstractAttack attack, String command, String error) {
		return new OSCommandExecutionEvent("OS Command Injection Attack", attack, command, error);
	}		

}
