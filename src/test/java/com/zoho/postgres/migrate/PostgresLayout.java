/*
 * Builds a throwaway PostgreSQL server home for migration tests by running
 * examples/postgres/layout.sh, then gives tests what they need to migrate it: the persistence
 * parameters, a migration config builder, a source adapter and a way to run SQL checks against a
 * started server. create must come first, and it points the JVM-wide server.home property at the
 * new home, so the last layout created wins for any code that reads that property. The server,
 * pgsql and backup paths all hang off the work directory and are fixed at construction.
 */
package com.zoho.postgres.migrate;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.ConfigurationParser;
import com.zoho.postgres.migrate.handler.AnalyzePostMigration;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * The server home of examples/postgres/layout.sh: a bundled old PostgreSQL (PG_OLD_BIN, 15.18 in CI) with a small
 * product database, and a new build (NEW_BIN, this machine's 15.20) as a 7z archive.
 */
public final class PostgresLayout {

    /**
     * Bin directory of the machine's own PostgreSQL; tests that need no older build pass it as
     * both the old and the new bin.
     */
    public static final String SYSTEM_BIN = "/usr/lib/postgresql/15/bin";

    public final File work;
    public final File serverHome;
    public final File dbHome;
    public final File backup;
    public final int port;

    private PostgresLayout(File work, int port) {
        this.work = work;
        this.serverHome = new File(work, "server");
        this.dbHome = new File(serverHome, "pgsql");
        this.backup = new File(work, "backup");
        this.port = port;
    }

    public static String oldBin() {
        String oldBin = System.getenv("PG_OLD_BIN");
        // assumeTrue marks the test skipped, not failed, when PG_OLD_BIN is unset or holds no
        // postgres executable.
        assumeTrue(oldBin != null && new File(oldBin, "postgres").exists(), "PG_OLD_BIN names no PostgreSQL build older than " + SYSTEM_BIN);
        return oldBin;
    }

    public static PostgresLayout create(File work, String oldBin, String newBin) throws Exception {
        // Scans upward in steps of two for a port whose next port is free as well: if 55432 or
        // 55433 is taken, 55434 and 55435 are tried next.
        int port = 55432;
        while (!Starter.isPortFree(port) || !Starter.isPortFree(port + 1)) {
            port += 2;
        }
        // The script gets the work dir, the old bin and the port as arguments and the new bin
        // through NEW_BIN; its output goes to the test's console, and a non-zero exit stops the
        // layout.
        ProcessBuilder builder = new ProcessBuilder("bash", new File("examples/postgres/layout.sh").getAbsolutePath(), work.getAbsolutePath(), oldBin, String.valueOf(port)).inheritIO();
        builder.environment().put("NEW_BIN", newBin);
        if (builder.start().waitFor() != 0) {
            throw new IllegalStateException("layout.sh failed");
        }
        System.setProperty("server.home", new File(work, "server").getAbsolutePath());
        return new PostgresLayout(work, port);
    }

    public Properties dbParams() throws Exception {
        // Reads the "postgres" section of the persistence configuration that the script wrote, so
        // url, username and password come from the layout.
        return new ConfigurationParser(new File(serverHome, "conf/Persistence/persistence-configurations.xml").getPath()).getConfigurationProps("postgres");
    }

    /** The configuration that the product's upgrade tool builds, less the type and the handler. */
    public MigrationConfig.Builder builder() throws Exception {
        return new MigrationConfig.Builder(dbParams())
                .setBackupLocation(backup.getAbsolutePath())
                .setBuildLocation(new File(work, "build.7z").getAbsolutePath())
                .setMigrationNotifier((status, type, message, args) -> { })
                .addNewDBHandler(new AnalyzePostMigration());
    }

    /**
     * The server home, db home and source adapter are set on the config after build, so the
     * builder never holds them.
     */
    public MigrationConfig config(MigrationConfig.Builder builder) throws Exception {
        MigrationConfig config = builder.build();
        config.setServerHome(serverHome.getAbsolutePath());
        config.setDbHome(dbHome);
        config.setSrcDbAdapter(adapter());
        return config;
    }

    public PostgresDBAdapter adapter() throws Exception {
        PostgresDBAdapter adapter = new PostgresDBAdapter();
        // Each call makes and initializes a fresh adapter from the current persistence parameters.
        adapter.initialize(dbParams());
        return adapter;
    }

    public MigrationResult migrate(MigrationConfig config) throws Exception {
        // prepare, migrate and cleanup run in that order; if prepare or migrate throws, the
        // exception propagates and cleanup does not run.
        PostgreSQLMigration migration = new PostgreSQLMigration(config);
        migration.prepare();
        MigrationResult result = migration.migrate();
        migration.cleanup();
        return result;
    }

    public interface DBCheck {
        void check(Connection connection) throws Exception;
    }

    /** Starts the server of the pgsql home, runs the check as the product's user and stops it. */
    public void withServer(File pgHome, DBCheck check) throws Exception {
        PostgresDBAdapter adapter = adapter();
        Properties params = dbParams();
        // The server is started before the connection opens; the finally stops it whether the
        // check passes or throws, or the connection fails, but a failed start never reaches the
        // stop.
        MigrationUtil.startDB(adapter, pgHome.getAbsolutePath(), params.getProperty("url"));
        try (Connection connection = DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"))) {
            check.check(connection);
        } finally {
            MigrationUtil.stopDB(adapter, pgHome.getAbsolutePath(), params.getProperty("url"));
        }
    }
}
