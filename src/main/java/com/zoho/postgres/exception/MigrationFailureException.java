package com.zoho.postgres.exception;

/**
 * The MigrationFailureException class represents an exception that is thrown when a migration 
 * operation fails. It extends the Exception class.
 */
public class MigrationFailureException extends Exception {

    /**
     * Constructs a new MigrationFailureException with the specified detail message and cause.
     *
     * @param message the detail message
     * @param t the cause of the exception
     */
    public MigrationFailureException(String message, Throwable t) {
        // Keeps the underlying cause so the original failure and its stack trace stay reachable
        // from the migration error.
        super(message, t);
    }

    /**
     * Constructs a new MigrationFailureException with the specified detail message.
     *
     * @param message the detail message
     */
    public MigrationFailureException(String message) {
        // For failures found by a check rather than by a caught exception.
        super(message);
    }
}
