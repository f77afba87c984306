/*
 * Error codes for policy validation. Each constant's message and localized message are its own
 * name. The status code is 400 unless a constant supplies one.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.util.error.ErrorCode;

public enum PolicyErrorCode implements ErrorCode 
{
	INVALID_POLICY_TRAFFIC_TYPE;
	
	private final int statusCode;
	private final String message;
	private final String localizedMessage;

	/**
	 * Lets a constant set its own status code; the one declared constant uses the no-argument form
	 * instead.
	 */
	PolicyErrorCode(int statusCode)
	{
		this.statusCode = statusCode;
		localizedMessage = name();
		message = name();		
	}
	
	PolicyErrorCode()
	{
		this.statusCode = 400;
		localizedMessage = name();
		message = name();		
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
		return localizedMessage;
	}
}
