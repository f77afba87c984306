/*
 * String constants that name fields of error details, plus the JSON content type.
 */
package com.zoho.waf.util.error;

/**
 * Error Constants.
 *
 */
public class ErrorConstants 
{
	public static final String MESSAGE              = "MESSAGE";
	public static final String ERROR_CODE           = "ERROR_CODE";
	public static final String ROOTCAUSE_MESSAGE    = "ROOTCAUSE_MESSAGE";
	public static final String ROOTCAUSE_ERRORCODE  = "ROOTCAUSE_ERRORCODE";
	public static final String REQ_URI              = "REQ_URI";
	/**
	 * A MIME type, unlike the other constants, whose values equal their own names.
	 */
	public static final String CONTENT_TYPE_JSON    = "application/json";
	public static final String RULE                 = "RULE";
	public static final String VALUE                = "VALUE";
	public static final String ROOTCAUSE_RULE       = "ROOTCAUSE_RULE";
	public static final String STATUSCODE           = "STATUSCODE";
}
