/*
 * Defines the exception raised when a condition expression cannot be parsed, with two error codes
 * that each report HTTP status 400, the constant's own name as localized message and the given
 * string as message; both constructors pass the code, and optionally a cause, to GeneralException.
 */
package com.zoho.waf.core.condition.parser.error;

import com.zoho.waf.util.error.GeneralException;

public class ExpressionParseException extends GeneralException
{
	public enum ErrorCode implements com.zoho.waf.util.error.ErrorCode
	{
		INVALID_EXPRESSION("INVALID_EXPRESSION"),
		INVALID_CONDITION("INVALID_CONDITION");
		
		private final int statusCode;
		private final String message;
		private final String localizedMessage;
		ErrorCode(String message)
		{
			this.statusCode=400;
			this.localizedMessage=this.name();
			this.message=message;
		}
		public int getStatusCode()
		{		
			return this.statusCode;
		}
		public String getMessage()
		{		
			return this.message;
		}
		public String getLocalizedMessage()
		{
			return this.localizedMessage;
		}
	}
	public ExpressionParseException(com.zoho.waf.util.error.ErrorCode code) 
	{
		super(code);
	}
	public ExpressionParseException(com.zoho.waf.util.error.ErrorCode code, Throwable throwable) 
	{
		super(code,throwable);
	}
}
