package com.zoho.waf.instrumentation;

/**
 * Thrown by an interceptor to refuse the instrumented call: the call fails with it.
 */
public class WAFInstrumentClassException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public WAFInstrumentClassException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
