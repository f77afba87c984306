/*
 * Runs once an OGNL expression has been parsed and reports the outcome. It reads the expression
 * and any exception from the parameter map and builds an OgnlCall for that expression. It calls
 * error(...) with the exception message if there is one, and otherwise calls after(). Nothing
 * happens until the agent is initialised.
 */
package com.zoho.waf.lib.ognl;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.error.CallException;

import java.io.IOException;
import java.util.Map;

public class OgnlExpressionParseAfterInterceptor implements WAFExecutor{

	/**
	 * These are the key names used to read from the parameter map.
	 */
	private enum PARAM_CONST {
		EXPRESSION(
				"Expression"), 
		EXCEPTION("Exception");

		String value;

		PARAM_CONST(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	
	@Override
	public void call(Map<String, Object> params) {
		if(!WAFAgentProxy.isInstanceInitialised()) {
			return;
		}
		
		String expression = (String) params.get(PARAM_CONST.EXPRESSION.getValue());
		Object exceptionObj = params.get(PARAM_CONST.EXCEPTION.getValue());
	      
		String errorMessage = null;
		if (exceptionObj != null) {
			// The exception parameter must be an IOException, or the cast fails. An exception
			// whose message is null is reported through after(), as if the parse had succeeded.
			IOException exception = (IOException)exceptionObj;
			errorMessage = exception.getMessage();	
		}
		
		try {
			OgnlCall ognlCall = new OgnlCall(expression);
			if(errorMessage != null) {
				ognlCall.error(errorMessage);
			}
			else {
				ognlCall.after();
			}
		} catch (CallException e) {
			// Construction failures are rethrown unchecked so the call signature needs no throws
			// clause.
			throw new WAFInstrumentClassException(e);
		}	
	}
}
