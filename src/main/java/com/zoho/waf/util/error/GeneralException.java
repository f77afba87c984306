/*
 * Checked exception that carries an ErrorCode and, depending on the constructor, a cause,
 * MessageFormat arguments or a fixed message. The message getters build their text from these
 * fields when called, and fall back to the code's own message. getRootCause follows the chain of
 * GeneralException causes and caches the deepest one it reaches.
 */
package com.zoho.waf.util.error;

import java.text.MessageFormat;

/**
 * GeneralException class
 *
 */
public class GeneralException extends Exception
{
	private ErrorCode errorCode;
	/**
	 * Kept apart from Throwable's own cause, because no constructor passes it to super; getCause
	 * reconciles the two.
	 */
	private Throwable cause;
	private Object[] objects;
	private String errorMessage;
	private GeneralException rootCauseException;

	public GeneralException(ErrorCode code)
	{
		this.errorCode = code;
	}

	public GeneralException(ErrorCode code, Throwable cause)
	{
		this.errorCode = code;
		this.cause = cause;
	}

	public GeneralException(ErrorCode code, Object[] objects)
	{
		this.errorCode = code;
		this.objects = objects;
	}
	
	public GeneralException(ErrorCode code, String message)
	{
		this.errorCode = code;
		this.errorMessage = message;
	}

	@Override
	public String getLocalizedMessage()
	{
		// Arguments win here, while getMessage checks errorMessage first; each constructor sets at
		// most one of the two, so both orders give the same text. Example: a code message "bad
		// {0}" with objects {"x"} formats to "bad x".
		if(objects != null)
		{
			return MessageFormat.format(errorCode.getLocalizedMessage(), objects);
		}
		if(errorMessage != null)
		{
			return errorMessage;
		}
		return errorCode.getLocalizedMessage();
	}

	@Override
	public String getMessage()
	{
		if(errorMessage != null)
		{
			return errorMessage;
		}
		if(objects != null)
		{
			return MessageFormat.format(errorCode.getMessage(), objects);
		}
		return errorCode.getMessage();
	}

	@Override
	public Throwable getCause()
	{
		// Falls back to Throwable's cause, which covers a cause set later through initCause.
		if(cause == null)
		{
			return super.getCause();
		}
		return cause;
	}

	public ErrorCode getErrorCode()
	{
		return this.errorCode;
	}

	/**
	 * Returns the deepest GeneralException reached through causes, or this exception when its
	 * cause is not one; the first result is cached and reused. Example: A caused by B, which is
	 * caused by an IOException, yields B.
	 */
	public GeneralException getRootCause()
	{
		if(rootCauseException != null)
		{
			return rootCauseException;
		}
		GeneralException generalException = this;
		while(generalException != null && generalException.getCause() != null && generalException.getCause() instanceof GeneralException)
		{
			generalException = (GeneralException)generalException.getCause();
		}
		rootCauseException = generalException;
		return rootCauseException;
	}
}
