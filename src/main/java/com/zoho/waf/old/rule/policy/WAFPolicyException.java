/*
 * Exception carrying an ErrorCode, with an optional cause or message arguments, passed on to
 * GeneralException with null as the third argument.
 */
package com.zoho.waf.old.rule.policy;

import com.zoho.waf.old.util.error.GeneralException;
import com.zoho.waf.util.error.ErrorCode;

public class WAFPolicyException extends GeneralException {

    public WAFPolicyException(final ErrorCode code) {
        super(code);
    }

    public WAFPolicyException(final ErrorCode code, final Throwable throwable) {
        super(code, throwable, null);
    }

    public WAFPolicyException(final ErrorCode code, final Object[] objects) {
        super(code, objects, null);
    }
}
