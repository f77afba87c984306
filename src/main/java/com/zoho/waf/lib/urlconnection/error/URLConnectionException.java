/*
 * Exception for URL connection failures; it passes an ErrorCode, and in the second constructor a
 * cause, straight to GeneralException.
 */
package com.zoho.waf.lib.urlconnection.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class URLConnectionException extends GeneralException {
	
	public URLConnectionException(ErrorCode errorCode)
    {
        super(errorCode);
    }
	
	public URLConnectionException(ErrorCode errorCode, Throwable throwable)
    {
        super(errorCode,throwable);
    }

}
