/*
 * Error codes for a failed call from the agent to the server, each exposing a status code, message
 * and localized message through ErrorCode.
 */
package com.zoho.waf.agent.call.error;

import com.zoho.waf.util.error.ErrorCode;

public enum WAFAgentServerCallErrorCode implements ErrorCode {

	CALL_FAILED,
	INVALID_RESPONSE_STATUS;

	private final int statusCode;

	private final String message;

	private final String localizedMessage;

	/**
	 * Every constant gets status 400, and its own name (for example CALL_FAILED) serves as both
	 * messages.
	 */
	WAFAgentServerCallErrorCode() {
		this.statusCode = 400;
		this.localizedMessage = this.name();
		this.message = this.name();
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getLocalizedMessage() {
		return localizedMessage;
	}
}
