package com.zoho.postgres.exception;

/**
 * The migration configuration names a class that cannot be loaded or set up.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message, Throwable t) {
        super(message, t);
    }
}
