/*
 * Single-method contract for running an upgrade with a given configuration.
 */
package com.zoho.postgres.migrate;

@FunctionalInterface
public interface PGUpgrade
{
    MigrationResult upgrade(MigrationConfig config) throws Exception;
}
