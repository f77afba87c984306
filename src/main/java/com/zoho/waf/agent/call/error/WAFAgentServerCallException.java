package com.zoho.waf.agent.call.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * A call from the agent to the WAF server failed.
 */
public class WAFAgentServerCallException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public WAFAgentServerCallException(ErrorCode code) {
		super(code);
	}

	public WAFAgentServerCallException(ErrorCode code, Throwable cause) {
		super(code, cause);
	}
}
