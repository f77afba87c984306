package com.zoho.postgres.notification;

import com.zoho.postgres.migrate.MigrationStatus;

/**
 * Receives progress and error messages while a migration runs. Messages are format strings filled
 * from the trailing arguments.
 */
public interface MigrationNotifier
{
    /**
     * This API is used to send a message notification during migration
     *
     * @param status
     *   Current Migration Status
     *
     * @param messageType
     *   Message Type  {@link MessageType}
     *
     * @param message
     *   Message as FORMAT STRING, similar to printf.
     *
     * @param args
     *   Optional arguments for format string
     */
    void notify(MigrationStatus status, MessageType messageType, String message, Object... args);

}
