/*
 * Stages a migration run passes through, from initialization to completion.
 */
package com.zoho.postgres.migrate;

public enum MigrationState
{
    INITIALIZED, PREPARING, PRE_MIGRATING, MIGRATING, VERIFYING, POST_MIGRATING, COMPLETED;
}
