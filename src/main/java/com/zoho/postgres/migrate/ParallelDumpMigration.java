/*
 * Subclass of DumpMigration that adds no members of its own.
 */
package com.zoho.postgres.migrate;

public class ParallelDumpMigration extends DumpMigration
{

}
