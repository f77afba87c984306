/*
 * Implements the migration contract with no work: upgrade and downgrade report success without
 * reading their configuration, and cleanup does nothing.
 */
package com.zoho.postgres.migrate;

public class BinaryUpgrade implements PGMigrate {

    @Override
    public MigrationResult upgrade(MigrationConfig upgradeConfig) throws Exception {
        //No op.
        return MigrationResult.SUCCESS;
    }

    @Override
    public void cleanup() {
        //No op.
    }

    @Override
    public MigrationResult downgrade(MigrationConfig upgradeConfig) throws Exception {
        //No op.
        return MigrationResult.SUCCESS;
    }

}
