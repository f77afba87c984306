package com.zoho.waf.agent.resource.protection.sqli;

/**
 * The error a database returned for a query: its vendor error code and message.
 */
public class SQLError {

	private final String errorCode;
	private final String errorMessage;

	public SQLError(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
