/*
 * Single-method contract for running a downgrade with a given configuration.
 */
package com.zoho.postgres.migrate;

@FunctionalInterface
public interface PGDowngrade
{
    MigrationResult downgrade(MigrationConfig config) throws Exception;
}
