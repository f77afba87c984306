package com.zoho.waf.agent.error;

import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;

/**
 * The request broke an app-level protection (insecure transport, matrix parameters, a method not allowed, ...).
 */
public class AppProtectionException extends APIValidationException {

	private static final long serialVersionUID = 1L;

	public AppProtectionException(APIValidationErrorCode code) {
		super(code);
	}
}
