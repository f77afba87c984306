/*
 * An exception that carries an error code, and optionally the validation result that caused it.
 * Each constructor passes its code, message, parameters or cause to the parent class. The setters
 * return the same instance, so a caller can attach a cause or result and throw in one expression.
 */
package com.zoho.waf.core.validator.error;

import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class ValidationException extends GeneralException {

	private static final long serialVersionUID = 1L;
	
	private ValidationResult validationResult;
	
	public ValidationException(ErrorCode errorCode)
	{
		super(errorCode);
	}
	
	public ValidationException(ErrorCode errorCode, String message)
	{
		super(errorCode, message);
	}
	
	public ValidationException(ErrorCode errorCode, Object[] params)
	{
		super(errorCode, params);
	}
	
	/**
	 * Runs the parameter constructor first, then attaches ex as the cause through initCause, since
	 * the parent class is given no cause here.
	 */
	public ValidationException(ErrorCode errorCode, Object[] logParams, Exception ex)
	{
		this(errorCode, logParams);
		setCause(ex);
	}
	
	public ValidationException(ErrorCode errorCode, Throwable t)
	{
		super(errorCode, t);
	}
	
	public ValidationException setCause(Throwable e)
	{
		initCause(e);
		return this;
	}
	
	
	public ValidationException setValidationResult(ValidationResult result)
	{
		this.validationResult = result;
		return this;
	}
	
	public ValidationResult getValidationResult()
	{
		return this.validationResult;
	}
	
}
