/*
 * Error codes for event transfer failures; every constant reports status 400, the general message
 * "Bad Request", and its own constant name as the localized message.
 */
package com.zoho.waf.core.event.transfer.error;

import com.zoho.waf.util.error.ErrorCode;

public enum EventTransferErrorCode implements ErrorCode {
	
	EVENT_TRANSFER_FAILED,
	REST_TRANSFER_INVALID_RESPONSE;
	
	private int statusCode = 400;
	private String message;
    private String localizedMessage = name();

    static final String GENERAL_MESSAGE = "Bad Request";

	EventTransferErrorCode(){
		message = GENERAL_MESSAGE;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getLocalizedMessage() {
		return localizedMessage;
	}

}
