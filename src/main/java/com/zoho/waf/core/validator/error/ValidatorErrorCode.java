/*
 * Lists the validator error codes, each with an HTTP status, a message and a localized message
 * taken from the constant's own name. A constant with no arguments gets status 400 and the general
 * "Bad Request" message.
 */
package com.zoho.waf.core.validator.error;

import com.zoho.waf.util.error.ErrorCode;

public enum ValidatorErrorCode implements ErrorCode {
	
	/**
	 * The only constant with its own status and message; the other three fall back to 400 and the
	 * general message.
	 */
	ERROR_INVALID_INPUT(400, "Invalid input \"{0}\""),
	ERROR_VALIDATION_ACTION,
	CAPTCHA_ACTION_FAILED,
	RULE_LEARNING_FAILED;
	
	private int statusCode;
	private String message;
	private String localizedMessage;
	
	final static String GENERAL_MESSAGE = "Bad Request";
	
	ValidatorErrorCode() {
		this.statusCode = 400;
		this.localizedMessage = this.name();
		this.message = GENERAL_MESSAGE;
	}

	ValidatorErrorCode(int status) {
		this.statusCode = status;
		this.localizedMessage = this.name();
		this.message = GENERAL_MESSAGE;
	}
	
	ValidatorErrorCode(int status, String message) {
		this.statusCode = status;
		this.localizedMessage = this.name();
		this.message = message;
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
