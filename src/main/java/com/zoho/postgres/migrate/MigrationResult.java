/*
 * Outcome returned by an upgrade or downgrade run: success or failure.
 */
package com.zoho.postgres.migrate;

public enum MigrationResult
{
    SUCCESS, FAILURE;
}
