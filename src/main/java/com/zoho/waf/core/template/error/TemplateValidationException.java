/*
 * Narrows ValidationException so only TemplateValidationErrorCode values, with or without a cause,
 * are raised, keeping template validation failures on the validation exception path.
 */
package com.zoho.waf.core.template.error;

import com.zoho.waf.core.validator.error.ValidationException;

public class TemplateValidationException extends ValidationException {
	public TemplateValidationException(TemplateValidationErrorCode errorCode) {
		super(errorCode);
	}

	public TemplateValidationException(TemplateValidationErrorCode errorCode, Throwable ex) {
		super(errorCode, ex);
	}
}
