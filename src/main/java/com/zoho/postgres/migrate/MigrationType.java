/*
 * Direction of a migration: UPGRADE, which is the Builder's default, or DOWNGRADE.
 */
package com.zoho.postgres.migrate;

public enum MigrationType
{
    UPGRADE, DOWNGRADE;
}
