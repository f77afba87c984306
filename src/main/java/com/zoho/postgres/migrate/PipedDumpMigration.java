/*
 * Empty DumpMigration subclass whose behaviour all comes from its parent class.
 */
package com.zoho.postgres.migrate;

public class PipedDumpMigration extends DumpMigration
{

}
