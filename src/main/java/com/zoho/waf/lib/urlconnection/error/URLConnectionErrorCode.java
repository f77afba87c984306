/*
 * Error codes for URL parsing, validation and connection failures, exposed through ErrorCode.
 */
package com.zoho.waf.lib.urlconnection.error;

import com.zoho.waf.util.error.ErrorCode;

public enum URLConnectionErrorCode implements ErrorCode {
	URL_PARSING_FAILED,
    UNSUPPORTED_URL_PROTOCOL,
    UNKNOWN_HOST,
    INVALID_DOMAIN_NAME,
    INTERNAL_HOST_ACCESS_DENIED,
    POLICY_INITIALIZATION_FAILED,
    URL_VALIDATION_FAILED,
    URL_CONNECTION_FAILED,
    RESPONSE_BODY_LENGTH_LIMIT_EXCEEDED,
    URL_REDIRECT_LIMIT_EXCEEEDED,
    URL_RESOURCE_ACCESS_FAILED
;
	
	
    static final String GENERAL_MESSAGE = "Bad Connection";

    
    /**
     * Every constant gets status 400 and the shared message "Bad Connection". Only the localized
     * message, set to the constant's own name, tells them apart; UNKNOWN_HOST yields
     * "UNKNOWN_HOST".
     */
    URLConnectionErrorCode()
    {
    	this.statusCode = 400;
    	this.localizedMessage = name();
        message = GENERAL_MESSAGE;
    }    
    
    private final int statusCode;
    private final String message;

    private final String localizedMessage;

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
