package com.zoho.waf.lib.dbaccess;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.agent.resource.protection.sqli.SQLError;
import com.zoho.waf.agent.resource.protection.sqli.SQLInjectionProtector;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.lib.ResourceAccess;
import com.zoho.waf.lib.error.CallErrorCode;
import com.zoho.waf.lib.error.ResourceAccessException;

/**
 * This class defines the operations related to access of DB. 
 */
public class DBAccess extends ResourceAccess<String,SQLError> {
    //SQL query to be executed in the database
    private final String query;

    /**
     * Protected Constructor for subclass of dbaccess
     * @throws ResourceAccessException - Thrown on error case. 
     */
    protected DBAccess() throws ResourceAccessException {
        // The query stays null and no protector is set here, so inherited checks skip protection
        // unless the subclass assigns attackProtector.
        this.query = null;
    }
        
    /**
     * Constructor to protect the db access for security protection policies are configured
     * @param query - SQL query to be executed in the db
     * @throws ResourceAccessException - Thrown on error case. 
     */
    public DBAccess(String query) throws ResourceAccessException {
        this.query=query;
        // Null when SQL injection protection is not configured or not enabled.
        attackProtector = newSQLInjectionProtector(query);
    }
    
    /**
     * Discovery tracking records nothing for DB access.
     */
    @Override
    protected void trackAPIResourceAccess(WAFAppAPI appAPI) throws ResourceAccessException {
        
    }

    /**
     * Returns null. The override below never asks for the type definition.
     */
    @Override
    protected TypeDefinition getResourceAsTypeDef() {
        return null;
    }

    /**
     * Egress policies are not applied to DB access; only SQL injection protection runs.
     */
    @Override
    protected void validateCustomProtection() throws ResourceAccessException {
        // No custom protection for DB access
    }
    private SQLInjectionProtector newSQLInjectionProtector(String path) throws ResourceAccessException {
        WAFApp app = agentProxy.getWAFApp();
        if (app.getAppProtection() != null) {
            AppProtection appProtection = app.getAppProtection();
            
            // SQL injection protection
            HttpAPIAttackProtection sqlInjectionProtectionRule = appProtection.getSQLInjectionProtection();
            if (sqlInjectionProtectionRule != null && sqlInjectionProtectionRule.isEnabled()) {
                try {
                    // The cast requires the configured protection to be a
                    // ResourceAttackProtection, otherwise ClassCastException. It uses the query
                    // field, which is assigned before this call.
                    return new SQLInjectionProtector(agentProxy, (ResourceAttackProtection) sqlInjectionProtectionRule.getAttackProtection(), query);
                } catch (AttackProtectionException ex) {
                    throw new ResourceAccessException(CallErrorCode.ATTACK_PROTECTION_INITIALIZATION_FAILED,ex);
                }
            }
        }
        return null;
    }
}
