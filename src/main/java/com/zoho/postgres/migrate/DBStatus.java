/*
 * Enumerates three database states: unknown, running and stopped.
 */
package com.zoho.postgres.migrate;

public enum DBStatus {
    UNKNOWN,
    RUNNING,
    STOPPED,
    ;
}
