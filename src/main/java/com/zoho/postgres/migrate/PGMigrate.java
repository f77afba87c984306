package com.zoho.postgres.migrate;

/**
 * Combines the upgrade and downgrade steps with hooks invoked around the migration.
 */

public interface PGMigrate extends PGUpgrade, PGDowngrade
{
    /**
     * Invoked before the migration.
     */
    default void preInvokeMigration(MigrationConfig config) throws Exception
    {

    }

    /**
     * Releases temporary resources.
     */
    void cleanup();

    /**
     * Invoked after the migration.
     */
    default void postInvokeMigration(MigrationConfig config) throws Exception
    {

    }
}
