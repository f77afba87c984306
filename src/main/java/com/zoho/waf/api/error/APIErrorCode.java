/*
 * Lists error codes for app API setup failures. The constructor gives every constant status 400
 * and uses its name as both message and localized message, so DUPLICATE_COOKIE_RULE reports 400
 * with the message "DUPLICATE_COOKIE_RULE".
 */
package com.zoho.waf.api.error;

import com.zoho.waf.util.error.ErrorCode;

public enum APIErrorCode implements ErrorCode {

	DUPLICATE_APP_API,
	DUPLICATE_COOKIE_RULE,
	DUPLICATE_PARAM_RULE,
	DUPLICATE_REQUEST_HEADER_RULE,
	INVALID_HEADER_RULE,
	INVALID_NAME_PATTERN,
	INVALID_PATH_PARAM,
	INVALID_PROTOCOL,
	PATH_PATTERN_DOES_NOT_EXIST,
	PATH_PATTERN_NOT_VALID,
	PII_TYPE_INITIALIZATION_FAILED;

	private final int statusCode;

	private final String message;

	private final String localizedMessage;

	APIErrorCode() {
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
