/*
 * Rule-engine exception built from an ErrorCode, optionally with a cause or a parameter array, all
 * handed to GeneralException.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class RuleException extends GeneralException {
	public RuleException(ErrorCode error) {
		super(error);
	}
	
	public RuleException(ErrorCode error,Throwable throwable) {
		super(error,throwable);
	}

	public RuleException(ErrorCode error, Object[] params) {
		super(error, params);
	}
}
