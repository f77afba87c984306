/*
 * CallException for failed resource access, for example when path-traversal protection cannot be
 * set up for a file.
 */
package com.zoho.waf.lib.error;

import com.zoho.waf.util.error.ErrorCode;

public class ResourceAccessException  extends CallException {

	public ResourceAccessException(ErrorCode code) {
		super(code);
	}

	public ResourceAccessException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause);
	}
}
