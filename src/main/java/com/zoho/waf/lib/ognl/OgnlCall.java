/*
 * Wraps the evaluation of one OGNL expression string with code-injection checks. before() runs the
 * protector's pre-check and can reject the call, while after() and error(...) only report how it
 * ended. The constructor first fetches the agent proxy and then builds the protector, which reads
 * both that proxy and the expression. When no code-injection rule is enabled, the protector is
 * null and all three hooks do nothing.
 */
package com.zoho.waf.lib.ognl;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.protection.CodeInjectionProtector;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.lib.Call;
import com.zoho.waf.lib.error.CallErrorCode;
import com.zoho.waf.lib.error.CallException;

public class OgnlCall implements Call<String, CallException> {

	private WAFAgentProxy agentProxy;
	private final String data;
	private CodeInjectionProtector ognlInjectionProtector;
	
	/**
	 * Throws AGENT_NOT_INITIALIZED if the agent instance cannot be obtained.
	 */
	public OgnlCall (String data) throws CallException {
		try {
			this.agentProxy=WAFAgentProxy.getInstance();
		} catch (WAFAgentException e) {
			throw new CallException(CallErrorCode.AGENT_NOT_INITIALIZED,e);
		}
		this.data = data;
		// This must come after both assignments above, because the factory reads agentProxy and
		// data.
		this.ognlInjectionProtector = newOgnlInjectionProtector();
	}
	
	@Override
	public void before() throws CallException {
		checkAttackProtectionBeforeCall();
	}

	private void checkAttackProtectionBeforeCall() throws CallException {
		if(ognlInjectionProtector != null) {
			try {
             ognlInjectionProtector.protectBefore();
           } catch (AttackProtectionException e) {
             // This pre-check is the only hook that can reject the call. Its failure is rewrapped
             // with the ATTACK_PROTECTION code.
             throw new CallException(CallErrorCode.ATTACK_PROTECTION, e);
           }
		}		
	}

	@Override
	public void after() {
		checkAttackProtectionAfterCall(); 
	}

	
	private void checkAttackProtectionAfterCall(){
		if(ognlInjectionProtector != null) {
			// Passing null to protectAfter signals a call that finished without an error, whereas
			// the error path passes the message to the same method.
			ognlInjectionProtector.protectAfter(null);
		}
	}
	
	@Override
	public void error(String error) {
		checkAttackProtectionOnError(error);
	}

	private void checkAttackProtectionOnError(String error){
		if(ognlInjectionProtector != null) {
			ognlInjectionProtector.protectAfter(error);
		}
	}
	
	/**
	 * Returns null when the app has no protection settings or the code-injection rule is absent or
	 * disabled. A failure to build the protector is reported as
	 * ATTACK_PROTECTION_INITIALIZATION_FAILED.
	 */
	protected CodeInjectionProtector newOgnlInjectionProtector() throws CallException {
		WAFApp app = agentProxy.getWAFApp();
		if(app.getAppProtection() != null) {
			AppProtection appProtection = app.getAppProtection();
			HttpAPIAttackProtection codeInjectionProtection = appProtection.getCodeInjectionProtection();
			if(codeInjectionProtection != null && codeInjectionProtection.isEnabled()) {
				try {
					return new CodeInjectionProtector(agentProxy, codeInjectionProtection.getAttackProtection(),data);
				} catch (AttackProtectionException e) {
					throw new CallException(CallErrorCode.ATTACK_PROTECTION_INITIALIZATION_FAILED, e);
				}
			}
		}
		return null;
	}
}
