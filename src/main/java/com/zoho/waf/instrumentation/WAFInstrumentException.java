/*
 * A checked error for instrumentation that cannot be applied, carrying one of the codes below and
 * the underlying cause.
 */
package com.zoho.waf.instrumentation;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * The instrumentation configuration could not be applied.
 */
public class WAFInstrumentException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public WAFInstrumentException(ErrorCode code, Throwable cause) {
		super(code, cause);
	}

	/**
	 * Every code maps to status 500 and uses its constant name as both message and localized
	 * message.
	 */
	public enum WAFInstrumentErrorCode implements ErrorCode {

		INSTRUMENTED_CLASS_NOT_FOUND,
		INTERCEPTOR_NOT_FOUND,
		INSTRUMENTATION_FAILED;

		@Override
		public int getStatusCode() {
			return 500;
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
