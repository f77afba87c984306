/*
 * Runs the pre-launch check for an instrumented OS command: builds the command text from the
 * "Command" parameter and calls OSCommandCall.before, rethrowing failures unchecked.
 */
package com.zoho.waf.lib.cmdcall;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.error.CallException;
import com.zoho.waf.util.StringUtil;

import java.util.Map;

public class JavaRuntimeExecutionBeforeInterceptor implements WAFExecutor {
    
    public static final String COMMAND_PARAM_NAME="Command";

    @Override
    public void call(Map<String, Object> params) {
        if(!WAFAgentProxy.isInstanceInitialised()) {
            return;
        }
        Object commandObj=params.get(COMMAND_PARAM_NAME);
        String command=null;
        // A String[] is combined with a space separator; anything else is cast to String, so a
        // non-string, non-array value fails the cast.
        if(commandObj instanceof String[]) {
            command=StringUtil.combineStrings(" ", (Object[])commandObj);
        }
        else {
            command=(String)commandObj;
        }
        try {
            OSCommandCall osCommandCall=new OSCommandCall(command);
            osCommandCall.before();
        } catch (CallException e) {
            throw new WAFInstrumentClassException(e);
        }
    }

}
