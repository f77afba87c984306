/*
 * Exception that carries a ParseErrorCode, built through the matching GeneralException
 * constructors.
 */
package com.zoho.waf.core.parser.error;

import com.zoho.waf.util.error.GeneralException;

/**
 * {@link ParseException} wraps {@link ParseErrorCode}.
 */
public class ParseException extends GeneralException {

    public ParseException(ParseErrorCode code) {
        super(code);
    }

    public ParseException(ParseErrorCode code, Throwable t) {
        super(code, t);
    }

    public ParseException(ParseErrorCode code, String message) {
        super(code, message);
    }

    public ParseException(ParseErrorCode code, Object[] objects) {
        super(code, objects);
    }

    public ParseException setCause(Throwable e) {
        // Throwable.initCause allows one cause only and throws IllegalStateException if a cause is
        // already set; returning this allows chaining.
        this.initCause(e);
        return this;
    }
}
