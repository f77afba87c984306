/*
 * Severity of a migration notification message: informational or error.
 */
package com.zoho.postgres.notification;

public enum MessageType
{
    INFO,
    ERROR;
}
