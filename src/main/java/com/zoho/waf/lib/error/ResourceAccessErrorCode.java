/*
 * Three error codes for parsing, validating and discovering resource access, all reporting HTTP
 * status 400 with the constant's name as both message and localized message, set once by the
 * shared constructor.
 */
package com.zoho.waf.lib.error;

import com.zoho.waf.util.error.ErrorCode;

public enum ResourceAccessErrorCode implements ErrorCode {

	RESOURCE_PARSING_FAILED,
	RESOURCE_ACCESS_VALIDATION_FAILED,
	RESOURCE_ACCESS_DISCOVERY_FAILED;

	private final int statusCode;

	private final String message;

	private final String localizedMessage;

	ResourceAccessErrorCode() {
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
