/*
 * Runs before an OGNL expression is parsed. It builds an OgnlCall for the expression and runs its
 * pre-check, so a detected injection or a setup failure surfaces as a WAFInstrumentClassException.
 * Nothing happens until the agent is initialised.
 */
package com.zoho.waf.lib.ognl;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFExecutor;
import com.zoho.waf.instrumentation.WAFInstrumentClassException;
import com.zoho.waf.lib.error.CallException;

import java.util.Map;

public class OgnlExpressionParseBeforeInterceptor implements WAFExecutor{

	/**
	 * This key matches EXPRESSION in the after-parse interceptor, so both interceptors read the
	 * same parameter.
	 */
	public static final String OGNL_EXPRESSION_PARAM_NAME = "Expression";
	
	@Override
	public void call(Map<String, Object> params) {
		if(!WAFAgentProxy.isInstanceInitialised()) {
			return;
		}
		String expression = (String) params.get(OGNL_EXPRESSION_PARAM_NAME);
		
		try {
			OgnlCall ognlCall = new OgnlCall(expression);
			ognlCall.before();
		} catch (CallException e) {
			throw new WAFInstrumentClassException(e);
		}	
	}
}
