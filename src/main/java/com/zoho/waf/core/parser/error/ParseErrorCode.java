/*
 * Enumerates parsing failures, each reporting status 400, the message "Bad Request" and its own
 * constant name as the localized message through ErrorCode.
 */
package com.zoho.waf.core.parser.error;

import com.zoho.waf.util.error.ErrorCode;

/**
 * {@link ErrorCode} enums represents the errors that are happens in parsing operations. 
 * <p/>
 * Such as Request Parsing, RemoteIP Parsing.
 */
public enum ParseErrorCode implements ErrorCode {
    ERROR_INVALID_INPUT,
    REQUEST_PARSING_FAILED,
    REQUEST_HEADER_PARSING_FAILED,
    REQUEST_PARAMETER_PARSING_FAILED,
    REQUEST_COOKIE_PARSING_FAILED,
    REQUEST_BODY_PARSING_FAILED,
    FILE_PARSING_FAILED,
    HTTP_API_BODY_PARSING_FAILED,
    DOMAIN_PARSING_FAILED,
    REMOTE_IP_PARSING_FAILED,
    ERROR_UNSUPPORTED_DATATYPE,
    ERROR_INPUT_PARSING_FAILED,
    ERROR_PARSER_NOT_INTIALIZED,
    PARSER_INITIALIZATION_FAILED;

    private int statusCode = 400;
    private String message;
    /**
     * The Enum constructor has already set name() when this initializer runs, so each constant
     * gets its own name.
     */
    private String localizedMessage = this.name();
    static final String GENERAL_MESSAGE = "Bad Request";

    private ParseErrorCode() {
        // An enum constructor may read only constant static fields such as GENERAL_MESSAGE; a
        // non-constant static field here would not compile.
        this.message = GENERAL_MESSAGE;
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
