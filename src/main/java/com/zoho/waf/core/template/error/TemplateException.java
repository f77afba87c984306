/*
 * Narrows GeneralException so only TemplateErrorCode values, with or without a cause, can be
 * raised as template errors.
 */
package com.zoho.waf.core.template.error;

import com.zoho.waf.util.error.GeneralException;

public class TemplateException extends GeneralException {
	public TemplateException(TemplateErrorCode errorCode) {
		super(errorCode);
	}

	public TemplateException(TemplateErrorCode errorCode, Throwable ex) {
		super(errorCode, ex);
	}
}
