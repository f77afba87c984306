/*
 * Base for agent-server calls that use GET, and rules out writing a request body.
 */
package com.zoho.waf.agent.call;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.error.GeneralErrorCode;

import java.io.OutputStream;

/**
 * WAF Agent Server GET Call (API)
 */
public abstract class WAFAgentServerGetCall extends WAFAgentServerCall {
	
	public WAFAgentServerGetCall( WAFAgentProxy agent, String endPointURI ) {
		
		super( agent, endPointURI, HttpMethod.GET );
	}
	
	/**
	 * Declared final, so subclasses cannot add a body. call() writes bodies only for POST and PUT,
	 * so a GET call never reaches this.
	 */
	@Override
	protected final void writeBody( OutputStream os ) throws WAFAgentServerCallException {
		
		throw new WAFAgentServerCallException( GeneralErrorCode.UNSUPPORTED_OPERATION );
	}

}
