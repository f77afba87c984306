/*
 * Error codes for loading and validating policies, each with a status code, a message and a
 * localized message equal to the constant's name. Constants given no arguments get status 400 and
 * the general "Bad Request" message. Constants given a status and text keep that text, where {0}
 * marks an argument slot, such as a configuration, regex or policy type name.
 */
package com.zoho.waf.old.rule.policy;

import com.zoho.waf.util.error.ErrorCode;

public enum WAFPolicyErrorCode implements ErrorCode {
	ERROR_POLICY_HTMLPOLICY_NOT_FOUND,
    ERROR_POLICY_CONFIGURATION_NAME_IS_NULL,
	ERROR_POLICY_FILE_NAME_STANDARD_VIOLATION,
	ERROR_HTTPPOLICY_PROTOCOL_NOT_SUPPORTED,
	ERROR_POLICY_INVALID,



	ERROR_POLICY_CONFIGURATION_IS_ALREADY_FOUND(500,

			"Configuration {0} already exists "),
	ERROR_POLICY_REGEXP_NAME_IS_NULL(500, 

			"Regex name is null "),
	ERROR_POLICY_REGEXP_IS_ALREADY_FOUND(500,

			"Regex name - {0} already exists "),

	ERROR_POLICY_NAME_IS_ALREADY_FOUND,


	ERROR_POLICY_JSONOBJECT_RULE_IS_ALREADY_FOUND(500,

			"JSONObject rule with primaryKey - {0} already exists "),

	ERROR_POLICY_NOT_SUPPORTED(500,

			"Policy type \"{0}\" not supported  ");





	/**
	 * Shared default message for every constant built without its own text.
	 */
	static final String GENERAL_MESSAGE = "Bad Request"; //NO I18N
	private int statusCode;
	private String message;
	private String localizedMessage;

	private WAFPolicyErrorCode() {
		this.statusCode = 400;
		this.localizedMessage = this.name();
		this.message = GENERAL_MESSAGE;
	}

	private WAFPolicyErrorCode(final int statusCode) {
		this.statusCode = statusCode;
		this.localizedMessage = this.name();
		this.message = GENERAL_MESSAGE;
	}

	/**
	 * Example: ERROR_POLICY_NOT_SUPPORTED gets status 500 and its own message, while
	 * ERROR_POLICY_INVALID falls back to 400 and "Bad Request".
	 */
	private WAFPolicyErrorCode(final int statuscode, final String message)
	{
		this.statusCode = statuscode;
		this.localizedMessage = this.name();
		this.message = message;
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getMessage() {
		return this.message;
	}

	public String getLocalizedMessage() {
		return this.localizedMessage;
	}
}
