package com.zoho.waf.core.rule.action.error;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

/**
 * This class is an exception class that will be thrown if any exception occurs in the core.rule.action package.
 * 
 */
public class ActionException extends GeneralException {

    /**
     * Use this form when the error code alone describes the failure; the other constructor also
     * carries a message.
     */
    public ActionException(ErrorCode errorCode) {
	super(errorCode);
    }

    public ActionException(ErrorCode errorCode, String message) {
	super(errorCode, message);
    }
}
