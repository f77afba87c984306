package com.zoho.postgres.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Upgrades and downgrades of a bundled PostgreSQL, run as the product's upgrade tool runs them, against real servers.
 */
class PostgreSQLMigrationTest {

    @TempDir
    File work;

    @Test
    void dumpMigrationMovesTheDatabaseToTheNewBuild() throws Exception {
        // Skipped, not failed, when PG_OLD_BIN names no older build.
        PostgresLayout layout = PostgresLayout.create(work, PostgresLayout.oldBin(), PostgresLayout.SYSTEM_BIN);
        MigrationConfig config = layout.config(layout.builder().setMigrationType(MigrationType.UPGRADE));

        assertEquals(MigrationResult.SUCCESS, layout.migrate(config));

        // With no handler set, UPGRADE uses DumpMigration. 15.18 to 15.20 is a MINOR difference.
        assertEquals(DumpMigration.class.getName(), config.getMigrationHandlerClass());
        assertEquals(PGVersion.DiffType.MINOR, config.getVersionDiffType());
        assertEquals("15.20", MigrationUtil.getPostgresVersion(layout.dbHome.getPath()));
        // On success the replaced build stays at backup/pgsql_old.
        assertEquals("15.18", MigrationUtil.getPostgresVersion(new File(layout.backup, "pgsql_old").getPath()), "the old build is kept as backup");
        assertTrue(MigrationStatus.getStatus().getTables().contains("public.items"));
        assertTrue(MigrationStatus.getStatus().getSanityFailedTables().isEmpty());
        // Extra settings in ext_conf are carried into the new home.
        assertEquals("max_connections = 50", Files.readString(new File(layout.dbHome, "ext_conf/postgres_ext.conf").toPath()).trim());
        layout.withServer(layout.dbHome, this::assertProductDatabase);
    }

    @Test
    void aRunningDatabaseIsMigratedAndRunsAgainAfterwards() throws Exception {
        PostgresLayout layout = PostgresLayout.create(work, PostgresLayout.oldBin(), PostgresLayout.SYSTEM_BIN);
        String url = layout.dbParams().getProperty("url");
        // The server is started before migrating, so the migration must stop it and start it
        // again. The finally block stops it even when an assertion fails.
        MigrationUtil.startDB(layout.adapter(), layout.dbHome.getPath(), url);
        try {
            // Sanity checking is turned off here. Only the running state before and after is under
            // test.
            assertEquals(MigrationResult.SUCCESS, layout.migrate(layout.config(layout.builder().setMigrationType(MigrationType.UPGRADE).setTestSanity(false))));
            assertEquals(DBStatus.RUNNING, MigrationStatus.getStatus().getPreMigrationDBStatus());
            assertEquals(DBStatus.RUNNING, MigrationStatus.getStatus().getPostMigrationDBStatus());
            try (Connection connection = DriverManager.getConnection(url, "appuser", "apppass"); Statement statement = connection.createStatement()) {
                assertEquals("15.20", single(statement, "SHOW server_version").split(" ")[0]);
            }
        } finally {
            MigrationUtil.stopDB(layout.adapter(), layout.dbHome.getPath(), url);
        }
    }

    @Test
    void aFailedDumpPutsTheOldBuildBack() throws Exception {
        PostgresLayout layout = PostgresLayout.create(work, PostgresLayout.oldBin(), PostgresLayout.SYSTEM_BIN);
        // Dumping a schema that does not exist makes the dump step fail.
        MigrationConfig config = layout.config(layout.builder().setMigrationType(MigrationType.UPGRADE)
                .setSchemaProvider(connection -> Collections.singleton("no_such_schema")));

        assertEquals(MigrationResult.FAILURE, layout.migrate(config));
        assertEquals("15.18", MigrationUtil.getPostgresVersion(layout.dbHome.getPath()));
        // After a failure the old build is moved back into place, so no pgsql_old is left in the
        // backup.
        assertFalse(new File(layout.backup, "pgsql_old").exists());
        layout.withServer(layout.dbHome, connection -> {
            try (Statement statement = connection.createStatement()) {
                assertEquals("1000", single(statement, "SELECT count(*) FROM items"));
            }
        });
    }

    @Test
    void fileDumpMigrationCopiesTheTablesInParallel() throws Exception {
        PostgresLayout layout = PostgresLayout.create(work, PostgresLayout.oldBin(), PostgresLayout.SYSTEM_BIN);
        // Three parallel jobs copy the tables. The result must match the single-job dump.
        MigrationConfig.Builder builder = layout.builder().setMigrationType(MigrationType.UPGRADE).setMigrationHandler(FileDumpMigration.class.getName()).setJobCount(3);
        MigrationConfig config = layout.config(builder);

        assertEquals(MigrationResult.SUCCESS, layout.migrate(config));
        layout.withServer(layout.dbHome, this::assertProductDatabase);
    }

    private void assertProductDatabase(Connection connection) throws Exception {
        try (Statement statement = connection.createStatement()) {
            assertEquals("15.20", single(statement, "SHOW server_version").split(" ")[0]);
            assertEquals("1000", single(statement, "SELECT count(*) FROM items"));
            assertEquals("250", single(statement, "SELECT count(*) FROM orders"));
            assertEquals("appuser", single(statement, "SELECT tableowner FROM pg_tables WHERE tablename = 'items'"), "the role and its ownership arrive");
            assertEquals("1", single(statement, "SELECT count(*) FROM pg_indexes WHERE indexname = 'items_name_idx'"));
            assertEquals("1", single(statement, "SELECT count(*) FROM pg_constraint WHERE conname = 'orders_item_id_fkey'"));
            assertNotNull(single(statement, "SELECT last_analyze FROM pg_stat_user_tables WHERE relname = 'items'"), "AnalyzePostMigration ran");
            // Items holds 1000 rows. A next value of 1001 shows the sequence state was migrated
            // along with the data.
            assertEquals("1001", single(statement, "SELECT nextval('items_id_seq')"), "the sequence goes on where it was");
        }
    }

    @Test
    void sameVersionIsLeftAloneAndALowerVersionIsRefused() throws Exception {
        // Both old and new are the system build, so the versions are the same. The migration
        // succeeds without moving anything.
        PostgresLayout same = PostgresLayout.create(new File(work, "same"), PostgresLayout.SYSTEM_BIN, PostgresLayout.SYSTEM_BIN);
        assertEquals(MigrationResult.SUCCESS, same.migrate(same.config(same.builder().setMigrationType(MigrationType.UPGRADE))));
        assertFalse(new File(same.backup, "pgsql").exists(), "the extracted build is deleted");
        assertFalse(new File(same.backup, "pgsql_old").exists(), "nothing was moved");

        // Old and new are swapped: the build on offer is older than the installation.
        PostgresLayout lower = PostgresLayout.create(new File(work, "lower"), PostgresLayout.SYSTEM_BIN, PostgresLayout.oldBin());
        Exception refused = assertThrows(Exception.class, () -> lower.migrate(lower.config(lower.builder().setMigrationType(MigrationType.UPGRADE))));
        assertTrue(refused.getMessage().contains("the patch version [15.18] is older to the current version [15.20]"), refused.getMessage());
        assertTrue(new File(lower.dbHome, "data").exists(), "the installation is untouched");
    }

    @Test
    void installedDBUpgradeSwapsTheBuildAndDowngradeRestoresTheBackup() throws Exception {
        PostgresLayout layout = PostgresLayout.create(work, PostgresLayout.oldBin(), PostgresLayout.SYSTEM_BIN);
        Properties optional = new Properties();
        optional.setProperty("init.data.dir.installed.db", "true");
        // The new data directory is started on port + 1 so it does not clash with the configured
        // port. create() reserves both ports.
        optional.setProperty("pgsql.start.port", String.valueOf(layout.port + 1));
        MigrationConfig upgrade = layout.config(layout.builder().setMigrationType(MigrationType.UPGRADE)
                .setMigrationHandler(InstalledDBMigration.class.getName()).setOptionalProperties(optional));

        assertEquals(MigrationResult.SUCCESS, layout.migrate(upgrade));
        assertEquals("15.20", MigrationUtil.getPostgresVersion(layout.dbHome.getPath()));
        // PG_VERSION holds only the major number.
        assertEquals("15", Files.readString(new File(layout.dbHome, "data/PG_VERSION").toPath()).trim(), "a new data directory is initialised");

        // The downgrade must bring back the old build and its data from the backup the upgrade
        // made.
        MigrationConfig downgrade = layout.config(layout.builder().setMigrationType(MigrationType.DOWNGRADE).setMigrationHandler(InstalledDBMigration.class.getName()));
        assertEquals(MigrationResult.SUCCESS, layout.migrate(downgrade));
        assertEquals("15.18", MigrationUtil.getPostgresVersion(layout.dbHome.getPath()));
        layout.withServer(layout.dbHome, connection -> {
            try (Statement statement = connection.createStatement()) {
                assertEquals("1000", single(statement, "SELECT count(*) FROM items"), "the old data is back");
            }
        });
    }

    @Test
    void aBrokenArchiveFailsTheMigrationBeforeTheInstallationIsTouched() throws Exception {
        PostgresLayout layout = PostgresLayout.create(work, PostgresLayout.oldBin(), PostgresLayout.SYSTEM_BIN);
        // The archive written by layout.sh is overwritten with bytes that do not form an archive.
        // Extraction fails before the installation is touched.
        Files.write(new File(work, "build.7z").toPath(), new byte[] {'7', 'z', 0, 1, 2, 3});
        MigrationConfig config = layout.config(layout.builder().setMigrationType(MigrationType.UPGRADE));

        assertThrows(IOException.class, () -> layout.migrate(config));
        assertEquals("15.18", MigrationUtil.getPostgresVersion(layout.dbHome.getPath()));
    }

    /**
     * Returns the first column of the first row. Every query passed here returns exactly one row.
     */
    private static String single(Statement statement, String sql) throws Exception {
        try (ResultSet resultSet = statement.executeQuery(sql)) {
            resultSet.next();
            return resultSet.getString(1);
        }
    }
}
