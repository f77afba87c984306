package com.zoho.postgres.exception;

import java.io.IOException;

/**
 * The ProcessInstantiationException class represents an exception that is thrown when an error 
 * occurs during the instantiation of a process. It extends the IOException class.
 */
public class ProcessInstantiationException extends IOException {
    /**
     * As an IOException it can pass through methods that declare only IOException.
     */
    public ProcessInstantiationException(String msg, Throwable t) {
        super(msg, t);
    }
}
