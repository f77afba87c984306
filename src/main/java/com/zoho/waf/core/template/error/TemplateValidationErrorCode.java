/*
 * Enumerates template validation failures, such as missing or extra keys and bad or unparsable
 * component values, as ErrorCode constants.
 */
package com.zoho.waf.core.template.error;

import com.zoho.waf.util.error.ErrorCode;

public enum TemplateValidationErrorCode implements ErrorCode {

	// Template Validation Error Codes	
	TEMPLATE_MISSING_MANDATOR_KEY,
	TEMPLATE_EXTRA_KEY, 
	TEMPLATE_COMPONENT_INVALID_VALUE,
	TEMPLATE_EXTRA_VALUE_FOUND, 
	TEMPLATE_COMPONENT_VALUE_PARSING_FAILED;

	private final int statusCode;

	private final String message;

	private final String localizedMessage;

	/**
	 * Every constant gets status 400 and its own name as both message and localized message, so
	 * there is no separate per-constant text.
	 */
	TemplateValidationErrorCode() {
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
