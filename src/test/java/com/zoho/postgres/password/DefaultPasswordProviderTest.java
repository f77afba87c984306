/*
 * Checks DefaultPasswordProvider against a real layout: during an upgrade it reads the superuser's
 * password from the old database found under the backup, and for a non-PostgreSQL URL it returns
 * the default placeholder.
 */
package com.zoho.postgres.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationType;
import com.zoho.postgres.migrate.PostgresLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultPasswordProviderTest
{
    @TempDir
    File work;

    @Test
    void superuserPasswordIsReadFromTheOldDatabase() throws Exception
    {
        // The system build serves as both the old and the new bin, so this test needs no
        // PG_OLD_BIN.
        PostgresLayout layout = PostgresLayout.create(work, PostgresLayout.SYSTEM_BIN, PostgresLayout.SYSTEM_BIN);
        MigrationConfig config = layout.config(layout.builder().setMigrationType(MigrationType.UPGRADE));
        // the migration has moved the old home aside when it asks for the password
        Files.createDirectories(layout.backup.toPath());
        // The provider is expected to find the old home at backup/pgsql_old.
        Files.move(layout.dbHome.toPath(), new File(layout.backup, "pgsql_old").toPath());

        assertEquals("secret", new DefaultPasswordProvider().getPassword(config, "postgres"));
        // Only the superuser's password is read; another role gets null.
        assertNull(new DefaultPasswordProvider().getPassword(config, "appuser"));
    }

    @Test
    void anotherDatabaseGetsTheDefaultPassword() throws Exception
    {
        Properties mysql = new Properties();
        mysql.setProperty("url", "jdbc:mysql://localhost:3306/appdb");
        // No layout is built here: the MySQL URL alone decides the answer.
        MigrationConfig config = new MigrationConfig.Builder(mysql).setMigrationNotifier((status, type, message, args) -> { }).build();
        assertEquals("<DEFAULT_DB_PASSWORD>", new DefaultPasswordProvider().getPassword(config, "postgres"));
    }
}
