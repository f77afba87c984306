/*
 * Three error codes that all report HTTP status 400 and use the constant's own name as both
 * message and localized message; the shared constructor fixes these values once for every
 * constant.
 */
package com.zoho.waf.lib.error;

import com.zoho.waf.util.error.ErrorCode;

public enum CallErrorCode implements ErrorCode {

	AGENT_NOT_INITIALIZED,
	ATTACK_PROTECTION,
	ATTACK_PROTECTION_INITIALIZATION_FAILED;

	private final int statusCode;

	private final String message;

	private final String localizedMessage;

	CallErrorCode() {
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
