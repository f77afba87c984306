/*
 * Exception tied to an ErrorCode, optionally with a message or a cause; each constructor hands its
 * arguments unchanged to the GeneralException constructor of the same shape.
 */
package com.zoho.waf.core.event.transfer.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class EventTransferException extends GeneralException {
	
	private static final long serialVersionUID = 1L;

	public EventTransferException(ErrorCode errorCode) {
		super(errorCode);
	}
	
	public EventTransferException(ErrorCode errorCode, String msg) {
		super(errorCode, msg);
	}
	
	public EventTransferException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
	
}
