/*
 * Handles the post-execution callback for an instrumented SQL query: a DBAccess is built for the
 * query, and a SQLException in the parameters is reported to error as an SQLError, otherwise after
 * runs. Does nothing until the agent proxy is initialised.
 */
package com.zoho.waf.lib.dbaccess;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.agent.resource.protection.sqli.SQLError;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.error.ResourceAccessException;

import java.sql.SQLException;
import java.util.Map;

public class JavaMySQLQueryAfterInterceptor implements WAFExecutor{
    
    private static enum PARAM_CONST {
        
        QUERY ("Query"),
        EXCEPTION("Exception");
        
        String value;
        
        private PARAM_CONST(String value) {
            this.value=value;
        }
        
        public String getValue() {
            return this.value;
        }
    }

    @Override
    public void call(Map<String, Object> params) {
        if(!WAFAgentProxy.isInstanceInitialised()) {
            return;
        }
        String query=(String)params.get(PARAM_CONST.QUERY.getValue());
        Object sqlExceptionObj=params.get(PARAM_CONST.EXCEPTION.getValue());
        String errorCode=null;
        String errorMessage=null;
        if(sqlExceptionObj != null) {
            SQLException sqlException=(SQLException) sqlExceptionObj;
            // The vendor error code is turned into text, e.g. 1064 becomes "1064", and paired with
            // the message.
            errorCode=String.valueOf(sqlException.getErrorCode());
            errorMessage=sqlException.getMessage();
        }
        try {
            DBAccess dbAccess=new DBAccess(query);
            // The branch hinges on the message, not the exception: an SQLException with a null
            // message falls through to after.
            if(errorMessage != null) {
                dbAccess.error(new SQLError(errorCode,errorMessage));
            }
            else {
                dbAccess.after();
            }
        } catch (ResourceAccessException ex) {
            throw new WAFInstrumentClassException(ex);
        }
    }

}
