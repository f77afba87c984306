package com.zoho.postgres.password;

import com.zoho.postgres.migrate.MigrationConfig;

/**
 * Supplies the password for a user name during migration. It has a single method, so a lambda can
 * implement it.
 */
@FunctionalInterface
public interface PasswordProvider
{
    /**
     * Password Provider for the given Username
     *
     * @param migrationConfig
     *   MigrationConfig object
     *
     * @param userName
     *   Username
     *
     * @return Password of the given user
     */
    String getPassword(MigrationConfig migrationConfig, String userName);
}
