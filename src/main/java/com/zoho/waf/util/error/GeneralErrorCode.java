/*
 * Enum of general error codes, each holding a numeric status and a message for the ErrorCode
 * interface.
 */
package com.zoho.waf.util.error;

/**
 * ErrorCode
 *
 */
public enum GeneralErrorCode implements ErrorCode
{
	GENERAL_ERROR,
	UNKNOWN_ERROR,
	IOEXCEPTION,
	FILE_NOTFOUND_EXCEPTION,
	NULL_INPUT,
	INVALID_INPUT,
	ERROR_INTERNAL_CONFIG_FILE_NOT_LOADED,
	UNSUPPORTED_OPERATION,
	INVALID_ENCRYPTION_ALGORITHM,
	;

	private int statusCode;
	private String message;

	/**
	 * Every listed constant uses this constructor, so each one has status 400 and its own name as
	 * its message.
	 */
	GeneralErrorCode()
	{
		this.statusCode = 400;
		this.message = name();
	}

	GeneralErrorCode(int statusCode)
	{
		this.statusCode = statusCode;
		this.message = name();
	}

	GeneralErrorCode(String message,int statusCode) {
		this.statusCode = statusCode;
		this.message = message;
	}

	@Override
	public int getStatusCode()
	{
		return statusCode;
	}

	@Override
	public String getMessage()
	{
		return message;
	}

	@Override
	public String getLocalizedMessage()
	{
		// Returns the same text as getMessage, with no localization applied.
		return message;
	}

}
