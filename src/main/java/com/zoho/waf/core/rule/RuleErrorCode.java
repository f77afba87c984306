/*
 * Enumerates the rule engine's error codes, each carrying a status code (400 for every constant)
 * and a message returned by getMessage and getLocalizedMessage. Codes given explicit text carry
 * {0}/{1} placeholders for the failing field or type; the rest use their own constant name as
 * message.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.util.error.ErrorCode;

public enum RuleErrorCode implements ErrorCode {

	ERROR_RULE_FILE_NAME_RULE_NOT_FOUND(400, "File NameRule for field \"{0}\" not found in configuration"),
	ERROR_RULE_FILE_CONTENT_RULE_NOT_FOUND(400, "File ContentRule for field \"{0}\" not found in configuration"),
	ERROR_RULE_FILE_MEDIATYPE_RULE_NOT_FOUND(400, "File MediaType for field \"{0}\" not found in configuration"),
	ERROR_RULE_FILE_RULE_NOT_FOUND(400, "File Configuration for disk file \"{0}\" not found in configuration"),
	ERROR_RULE_JSON_ARRAY_RULE_NOT_FOUND,
	ERROR_RULE_JSON_OBJECT_RULE_NOT_FOUND,
	ERROR_RULE_NUMERIC_TYPE_INVALID(400, "Type \"{0}\" must be from one of number types \"{1}\""),
	
	ERROR_POLICY_NOT_FOUND(400,"Policy \"{0}\" not found in configuration"),
	ERROR_RULE_EXPRESSION_INVALID(400,"Invalid rule expression"),
	
	ERROR_LEARNING_NOT_ALLOWED(400,"Learning not allowed for component/property \"{0}\""),
	
	RULE_INITIALIZATION_FAILED,
	INVALID_RULE,
	INVALID_RULE_OPERATOR,
	INVALID_RULE_TYPE,
	INVALID_JAVA_SOURCE_TYPE,
	RULE_ENGINE_MANAGER_INITIALIZATION_FAILED,
	INVALID_TRANSFORMER_TYPE,
	INVALID_ACTION_TYPE,
	RULE_ENGINE_MANAGER_ALREADY_INITIALIZED,
	INVALID_RULE_REFERENCE,
	INVALID_RULE_REFERENCE_FORMATE,
	ERROR_VALIDATOR_NOT_FOUND,
	VALIDATOR_INITIALIZATION_FAILED,
	TEMPLATE_VALIDATOR_NOT_FOUND
	;

	static final String GENERAL_MESSAGE = "Bad Request";
	private int statusCode;
	private String message;
	private String localizedMessage;

	/**
	 * Used by every constant declared without arguments: status 400 and the constant's name as
	 * message.
	 */
	RuleErrorCode() {
		statusCode = 400;
		localizedMessage = name();
		message = name();
	}

	/**
	 * Keeps the given status but uses the shared "Bad Request" text.
	 */
	RuleErrorCode(int statusCode) {
		this.statusCode = statusCode;
		this.localizedMessage = name();
		this.message = GENERAL_MESSAGE;

	}

	/**
	 * Stores the text as given, placeholders unfilled.
	 */
	RuleErrorCode(int statuscode, String message) {
		this.statusCode = statuscode;
		localizedMessage = name();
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
		return message;
	}

}
