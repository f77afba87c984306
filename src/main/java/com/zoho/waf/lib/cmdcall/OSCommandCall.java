/*
 * Binds one command string to an OS command injection protector built from the app's protection
 * settings at construction. before asks the protector to check the command, after reports success
 * with a null error, and error passes the error text along. When protection is absent or disabled
 * the protector is null and all three calls do nothing. The agent proxy must already be
 * initialised or construction fails with AGENT_NOT_INITIALIZED.
 */
package com.zoho.waf.lib.cmdcall;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.protection.OSCommandInjectionProtector;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.lib.Call;
import com.zoho.waf.lib.error.CallErrorCode;
import com.zoho.waf.lib.error.CallException;

public class OSCommandCall implements Call<String, CallException>{
    private WAFAgentProxy agentProxy;
    private final String command;
    private OSCommandInjectionProtector commandInjectionProtector;
    
    public OSCommandCall(String command) throws CallException {
        try {
            this.agentProxy = WAFAgentProxy.getInstance();
        } catch (WAFAgentException ex) {
            throw new CallException(CallErrorCode.AGENT_NOT_INITIALIZED,ex);
        }
        // command is assigned before newCommandInjectionProtector runs, because that method hands
        // the field to the protector; reversing these lines would pass null.
        this.command = command;
        commandInjectionProtector=newCommandInjectionProtector();
    }

    @Override
    public void before() throws CallException {
        checkAttackProtectionBeforeCall();
    }

    private void checkAttackProtectionBeforeCall() throws CallException {
        if(commandInjectionProtector != null) {
            try {
                commandInjectionProtector.protectBefore();
            } catch (AttackProtectionException ex) {
                // Only before can reject: AttackProtectionException becomes a CallException with
                // ATTACK_PROTECTION, while after and error declare no checked exceptions.
                throw new CallException(CallErrorCode.ATTACK_PROTECTION, ex);
            }
        }
    }

    @Override
    public void after(){
        checkAttackProtectionAfterCall();
    }
    
    private void checkAttackProtectionAfterCall(){
        if(commandInjectionProtector != null) {
            commandInjectionProtector.protectAfter(null);
        }
    }

    @Override
    public void error(String error){
        checkAttackProtectionOnError(error);
    }
    
    private void checkAttackProtectionOnError(String error){
        if(commandInjectionProtector != null) {
            commandInjectionProtector.protectAfter(error);
        }
    }
    
    /**
     * Returns null when the app has no AppProtection, the OS command rule is missing, or the rule
     * is disabled; a protector constructor failure becomes
     * ATTACK_PROTECTION_INITIALIZATION_FAILED. It is called from the constructor, so an override
     * runs before any subclass fields are set.
     */
    protected OSCommandInjectionProtector newCommandInjectionProtector() throws CallException {
        WAFApp app = agentProxy.getWAFApp();
        if (app.getAppProtection() != null) {
            AppProtection appProtection = app.getAppProtection();
            
            // OS command injection protection
            HttpAPIAttackProtection commandInjectionProtectionRule = appProtection.getOsCommandInjectionProtection();
            if (commandInjectionProtectionRule != null && commandInjectionProtectionRule.isEnabled()) {
                try {
                    return new OSCommandInjectionProtector(agentProxy, commandInjectionProtectionRule.getAttackProtection(), command);
                } catch (AttackProtectionException ex) {
                    throw new CallException(CallErrorCode.ATTACK_PROTECTION_INITIALIZATION_FAILED,ex);
                }
            }
        }
        return null;
    
    }
}
