/*
 * Enumerates template setup failures as ErrorCode constants that share one fixed status and take
 * their text from their own names.
 */
package com.zoho.waf.core.template.error;

import com.zoho.waf.util.error.ErrorCode;

public enum TemplateErrorCode implements ErrorCode {

	// Template Error Codes	
	HOMOGENOUS_ARRAY_RULE_INITIALIZATION_FAILED,
	VALUE_RULE_INITIALIZATION_FAILED, 
	TEMPLATE_SIZE_NEEDED,
	TEMPLATE_COMPONENT_INITIALIZATION_FAILED, 
	INVALID_TEMPLATE_TYPE;

	private final int statusCode;

	private final String message;

	private final String localizedMessage;

	/**
	 * Every constant gets status 400 and its own name as both message and localized message, so
	 * renaming a constant changes its reported text.
	 */
	TemplateErrorCode() {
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
