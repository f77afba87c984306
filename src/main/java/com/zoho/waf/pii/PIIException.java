/*
 * An exception carrying an ErrorCode; its nested codes mark a malformed PII category or PII type
 * and report status 400 with the constant's name as both messages.
 */
package com.zoho.waf.pii;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class PIIException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public PIIException(ErrorCode errorCode) {
		super(errorCode);
	}

	public enum PIIErrorCode implements ErrorCode {
		INVALID_PII_CATEGORY,
		INVALID_PII_TYPE;

		@Override
		public int getStatusCode() {
			return 400;
		}

		@Override
		public String getMessage() {
			return name();
		}

		@Override
		public String getLocalizedMessage() {
			return name();
		}
	}
}
