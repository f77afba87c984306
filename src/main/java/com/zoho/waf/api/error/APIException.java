package com.zoho.waf.api.error;

import com.zoho.waf.util.error.GeneralException;

/**
 * An app API or its configuration could not be set up.
 */
public class APIException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public APIException(APIErrorCode code) {
		super(code);
	}

	public APIException(APIErrorCode code, Throwable cause) {
		super(code, cause);
	}
}
