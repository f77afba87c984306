package com.zoho.waf.util.error;

/**
 * ErrorCode interface that each error code should implement.
 *
 */
public interface ErrorCode
{
	 /**
	  * Status code carried by the error. GeneralErrorCode gives every constant 400.
	  */
	 int getStatusCode();

	 String getMessage();

	 /**
	  * GeneralErrorCode returns the same text here as getMessage.
	  */
	 String getLocalizedMessage();
}
