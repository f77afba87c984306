/*
 * Runs the pre-execution check for an instrumented SQL query by building a DBAccess for the
 * "Query" parameter and calling before, which runs the SQL injection protector when one is
 * configured. Failures are rethrown unchecked as WAFInstrumentClassException.
 */
package com.zoho.waf.lib.dbaccess;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.error.ResourceAccessException;

import java.util.Map;

public class JavaMySQLQueryBeforeInterceptor implements WAFExecutor{

    // Key of the SQL query in the interceptor parameters
    public static final String QUERY_PARAM_NAME="Query";
    @Override
    public void call(Map<String, Object> params) {
        if(!WAFAgentProxy.isInstanceInitialised()) {
            return;
        }
        String query=(String)params.get(QUERY_PARAM_NAME);
        try {
            DBAccess dbAccess=new DBAccess(query);
            dbAccess.before();
        } catch (ResourceAccessException ex) {
            throw new WAFInstrumentClassException(ex);
        }
    }
    
}
