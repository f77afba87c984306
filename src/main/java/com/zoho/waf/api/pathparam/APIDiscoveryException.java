/*
 * Signals that the path parameters of a discovered API could not be learned, carrying an error
 * code. Its constructors accept any ErrorCode, and the nested enum holds the codes defined for
 * discovery.
 */
package com.zoho.waf.api.pathparam;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * The path parameters of a discovered API could not be learned.
 */
public class APIDiscoveryException extends GeneralException {

	private static final long serialVersionUID = 1L;

	public APIDiscoveryException(ErrorCode code) {
		super(code);
	}

	public APIDiscoveryException(ErrorCode code, Throwable cause) {
		super(code, cause);
	}

	public enum APIDiscoveryErrorCode implements ErrorCode {

		EMPTY_RESOURCE_MAP,
		RESOURCE_MAP_SIZE_MISMATCH,
		PATH_RESOURCE_CLONE_FAILED,
		NO_PATH_PARAM_FOUND;

		private final int statusCode;

		private final String message;

		private final String localizedMessage;

		/**
		 * Every discovery code reports status 400 and its own constant name, for example
		 * NO_PATH_PARAM_FOUND, as both message and localized message.
		 */
		APIDiscoveryErrorCode() {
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
}
