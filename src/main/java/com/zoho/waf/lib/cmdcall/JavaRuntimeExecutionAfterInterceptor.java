/*
 * Reports the result of an instrumented OS command launch to an OSCommandCall: an IOException
 * message in the parameters goes to error, otherwise after runs. Returns at once when the agent
 * proxy is not initialised.
 */
package com.zoho.waf.lib.cmdcall;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.error.CallException;
import com.zoho.waf.util.StringUtil;

import java.io.IOException;
import java.util.Map;

public class JavaRuntimeExecutionAfterInterceptor implements WAFExecutor {
    
    private static enum PARAM_CONST {
        
        COMMAND ("Command"),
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
        Object commandObj=params.get(PARAM_CONST.COMMAND.getValue());
        Object exceptionObj=params.get(PARAM_CONST.EXCEPTION.getValue());
        String command=null;
        String errorMessage=null;
        // A String[] is combined with a space separator; any other value is cast to String.
        if(commandObj instanceof String[]) {
            command=StringUtil.combineStrings(" ", (Object[])commandObj);
        }
        else {
            command=(String)commandObj;
        }
        IOException exception=null;
        // A non-null exception must be an IOException or the cast fails; one with a null message
        // counts as success and reaches after.
        if(exceptionObj != null) {
            exception=(IOException)exceptionObj;
            errorMessage=exception.getMessage();
        }
        try {
            OSCommandCall osCommandCall=new OSCommandCall(command);
            if(errorMessage != null) {
                osCommandCall.error(errorMessage);
            }
            else {
                osCommandCall.after();
            }
            
        } catch (CallException e) {
            // WAFInstrumentClassException is unchecked here, as call declares no checked
            // exceptions.
            throw new WAFInstrumentClassException(e);
        }
    }

}
