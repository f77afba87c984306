package com.zoho.waf.api.error;

import com.zoho.waf.core.validator.error.ValidationException;

/**
 * The request broke a rule of its app API; the error code tells which, and the attack it stands for.
 */
public class APIValidationException extends ValidationException {

	private static final long serialVersionUID = 1L;

	public APIValidationException(APIValidationErrorCode code) {
		super(code);
	}

	public APIValidationException(APIValidationErrorCode code, Throwable cause) {
		super(code, cause);
	}
}
