/*
 * Upgrades by moving the installed pgsql home aside, initialising the new build in a fresh data
 * directory, running both servers side by side and copying the database across with a
 * PG14MigrationHandler loaded by class name. upgrade owns the directory moves and the rollback. If
 * the copy, the sanity check or the final move fails, the old home is moved back and each fallback
 * handler is tried in turn. migrate owns the two servers and stops them in finally blocks.
 * Progress is kept in the process-wide MigrationStatus, whose state moves through PRE_MIGRATING,
 * MIGRATING, VERIFYING and POST_MIGRATING.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Upgrades by dump and restore: the old pgsql home is kept as backup/pgsql_old and started there, the new build in
 * backup/pgsql gets a fresh data directory and its own port, the database moves across through the data
 * migration handler, and the new build then takes the place of the old home. The downgrade, which swaps the
 * homes back, and the configuration steps are those of {@link InstalledDBMigration}.
 */
public class DumpMigration extends InstalledDBMigration {

    private static final Logger LOGGER = Logger.getLogger(DumpMigration.class.getName());
    /**
     * The role that runs the copy and the new server, and whose password both servers receive.
     */
    private static final String SUPERUSER = "postgres";

    @Override
    public MigrationResult upgrade(MigrationConfig migrationConfig) throws Exception {
        MigrationStatus status = MigrationStatus.getStatus();
        status.setStartTime(System.currentTimeMillis());
        File oldHome = new File(migrationConfig.getBackupLocation(), "pgsql_old");
        File newHome = new File(migrationConfig.getBackupLocation(), "pgsql");
        status.setOldDBLocation(oldHome);
        status.setNewDBExtractedLocation(newHome);

        status.setState(MigrationState.PRE_MIGRATING);
        migrationConfig.getMigrationNotifier().notify(status, MessageType.INFO, "Pre Migration Steps in progress");
        preInvokeMigration(migrationConfig);
        DBAdapter srcAdapter = migrationConfig.getSrcDbAdapter();
        String srcUrl = migrationConfig.getSrcDbParams().getProperty("url");
        // The server is stopped only if it was recorded as running before migration, and the same
        // flag decides whether the new build is started at the end.
        if (status.getPreMigrationDBStatus() == DBStatus.RUNNING) {
            migrationConfig.getMigrationNotifier().notify(status, MessageType.INFO, "Stopping the running database");
            MigrationUtil.stopDB(srcAdapter, migrationConfig.getDbHome().getAbsolutePath(), srcUrl);
        }
        migrationConfig.getMigrationNotifier().notify(status, MessageType.INFO, "Moving database to backup");
        // Moving the live home to pgsql_old frees the installed path. If this fails nothing has
        // been changed yet, so FAILURE is returned without a restore and without fallbacks.
        if (!MigrationUtil.moveDirectoryWithRetry(migrationConfig.getDbHome(), oldHome, migrationConfig.getMoveDirectoryRetries())) {
            LOGGER.severe("Unable to rename existing Postgres directory.");
            return MigrationResult.FAILURE;
        }

        // Starting at FAILURE means an exception thrown by migrate leads straight into the restore
        // branch below.
        MigrationResult result = MigrationResult.FAILURE;
        try {
            result = migrate(migrationConfig, oldHome, newHome);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Dump migration failed", e);
            status.setFailureReason(e);
        }
        if (result == MigrationResult.SUCCESS) {
            migrationConfig.getMigrationNotifier().notify(status, MessageType.INFO, "Moving new version to installation");
            if (!MigrationUtil.moveDirectoryWithRetry(newHome, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries())) {
                LOGGER.severe("Unable to move new Postgres from backup directory to pg home");
                result = MigrationResult.FAILURE;
            }
        }
        // Reached on three paths: migrate returned FAILURE, migrate threw, or the new home could
        // not be moved into place.
        if (result != MigrationResult.SUCCESS) {
            migrationConfig.getMigrationNotifier().notify(status, MessageType.ERROR, "Migration failed, restoring the old database");
            // The old home returns to the installed path before any fallback handler runs, so each
            // fallback starts from the original database.
            MigrationUtil.moveDirectoryWithRetry(oldHome, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
            return tryFallbackHandlers(migrationConfig);
        }

        status.setState(MigrationState.POST_MIGRATING);
        migrationConfig.getMigrationNotifier().notify(status, MessageType.INFO, "Post Migration Steps in progress");
        postInvokeMigration(migrationConfig);
        // The server ends as it was found: if it was running before, the new build is started from
        // the installed path; otherwise it stays stopped.
        if (status.getPreMigrationDBStatus() == DBStatus.RUNNING) {
            MigrationUtil.startDB(srcAdapter, migrationConfig.getDbHome().getAbsolutePath(), srcUrl);
            status.setPostMigrationDBStatus(DBStatus.RUNNING);
        } else {
            status.setPostMigrationDBStatus(DBStatus.STOPPED);
        }
        status.setEndTime(System.currentTimeMillis());
        return MigrationResult.SUCCESS;
    }

    /** Starts both servers, moves the database across and stops them again. */
    private MigrationResult migrate(MigrationConfig migrationConfig, File oldHome, File newHome) throws Exception {
        MigrationStatus status = MigrationStatus.getStatus();
        String superUserPassword = migrationConfig.getPasswordProvider().getPassword(migrationConfig, SUPERUSER);
        // The password from the configured provider passes through the persistence layer's
        // postgres password provider, and only that result is used for initPgsql, the servers and
        // the connections.
        superUserPassword = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(superUserPassword);
        // These source parameters carry the superuser credentials and the SSL choice, and every
        // connection below uses them rather than the product user.
        Properties srcParams = superUserParams(migrationConfig.getSrcDbParams(), superUserPassword, migrationConfig);

        migrationConfig.getMigrationNotifier().notify(status, MessageType.INFO, "Initializing data directory");
        // The new data directory takes the authentication method of the old pg_hba.conf: the
        // method of the first host record, else of the first record, else scram-sha-256.
        String algorithm = MigrationUtil.getAlgorithm(MigrationUtil.getExistingConfFileRecords(oldHome));
        MigrationUtil.executeInitPgsqlScript(migrationConfig.getServerHome(), newHome.getAbsolutePath(), superUserPassword, algorithm);
        Properties destParams = (Properties) srcParams.clone();
        // The new server gets the first free port above the old one; for example, old 5432 with
        // 5433 taken gives 5434. Going past 65535 aborts the migration.
        int port = Integer.parseInt(srcParams.getProperty("Port")) + 1;
        while (!Starter.isPortFree(port)) {
            if (++port > 65535) {
                throw new MigrationFailureException("Port is not available for starting new postgres");
            }
        }
        destParams.setProperty("Port", String.valueOf(port));
        destParams.setProperty("url", srcParams.getProperty("url").replace(":" + srcParams.getProperty("Port") + "/", ":" + port + "/"));

        DBAdapter srcAdapter = migrationConfig.getSrcDbAdapter();
        // The destination uses its own adapter, pointed at the new home with the superuser
        // password. The source adapter keeps the product's properties and is given another home
        // only for each start and stop.
        DBAdapter destAdapter = PersistenceInitializer.createDBAdapter(destParams);
        Properties destAdapterProps = (Properties) destParams.clone();
        destAdapterProps.setProperty("db.home", newHome.getAbsolutePath());
        destAdapterProps.setProperty("superuser_pass", superUserPassword);
        destAdapter.initialize(destAdapterProps);

        migrationConfig.getMigrationNotifier().notify(status, MessageType.INFO, "Starting the old and the new database");
        // The old server runs from pgsql_old, which MigrationUtil sets as db.home for this call
        // alone.
        MigrationUtil.startDB(srcAdapter, oldHome.getAbsolutePath(), srcParams.getProperty("url"));
        // The nested try blocks stop the new server and then the old one, whatever happens after
        // each was started.
        try {
            destAdapter.startDB(destParams.getProperty("url"), SUPERUSER, superUserPassword);
            try {
                status.setState(MigrationState.MIGRATING);
                // The old-database handlers run before the table list is built, so initTables sees
                // any change they make to the source.
                for (DBHandler handler : migrationConfig.getOldDBHandlers()) {
                    handler.preHandle(srcAdapter, dataSource(srcParams));
                }
                initTables(migrationConfig, srcParams);
                File scriptDir = new File(migrationConfig.getBackupLocation(), "scripts");
                scriptDir.mkdirs();
                // Loaded by name through the context class loader, so a subclass can name another
                // class in getDataMigrationClass. That class must still be a PG14MigrationHandler
                // with a no-argument constructor, or the cast or newInstance fails.
                PG14MigrationHandler handler = (PG14MigrationHandler) Thread.currentThread().getContextClassLoader()
                        .loadClass(getDataMigrationClass(migrationConfig)).getDeclaredConstructor().newInstance();
                // A false result returns FAILURE and leaves the scripts directory in place, while
                // the finally blocks still stop both servers.
                if (!handler.handleMigration(migrationConfig, srcParams, destParams, scriptDir)) {
                    return MigrationResult.FAILURE;
                }
                DeleteUtil.delete(scriptDir.toPath());

                status.setState(MigrationState.VERIFYING);
                // With the sanity check on, a count mismatch throws; upgrade catches it and
                // restores the old home.
                if (migrationConfig.testSanity()) {
                    migrationConfig.getMigrationNotifier().notify(status, MessageType.INFO, "Testing sanity");
                    if (!migrationConfig.getSanityTester().testSanity(srcParams, destParams)) {
                        throw new MigrationFailureException("Sanity test failed for the tables " + status.getSanityFailedTables());
                    }
                }
                // The new-database handlers, such as AnalyzePostMigration, run only after the data
                // copy and any enabled sanity check have passed.
                for (DBHandler dbHandler : migrationConfig.getNewDBHandlers()) {
                    dbHandler.postHandle(destAdapter, dataSource(destParams));
                }
            } finally {
                destAdapter.stopDB(destParams.getProperty("url"), SUPERUSER, superUserPassword);
            }
        } finally {
            MigrationUtil.stopDB(srcAdapter, oldHome.getAbsolutePath(), srcParams.getProperty("url"));
        }
        return MigrationResult.SUCCESS;
    }

    /** The handler class that moves the database; subclasses name their own. */
    protected String getDataMigrationClass(MigrationConfig migrationConfig) {
        // Overriding this changes how the data is copied while keeping the directory moves, the
        // servers and the rollback of this class.
        return PG14MigrationHandler.class.getName();
    }

    /** The tables of the schemas to migrate, sorted, less the tables whose data is skipped. */
    private void initTables(MigrationConfig migrationConfig, Properties srcParams) throws Exception {
        List<String> tables = new ArrayList<>();
        // The configured skip names come first, followed by those the skip-table handler reports
        // from the live source; the LinkedHashSet drops duplicates and keeps this order.
        Set<String> skipTables = new LinkedHashSet<>(migrationConfig.getTablesToSkipData());
        try (Connection connection = DriverManager.getConnection(srcParams.getProperty("url"), srcParams.getProperty("username"), srcParams.getProperty("password"))) {
            if (migrationConfig.getSkipTableHandler() != null) {
                skipTables.addAll(migrationConfig.getSkipTableHandler().getTablesToSkipData(connection));
            }
            for (String schema : migrationConfig.getSchemaProvider().getSchemasToMigrate(connection)) {
                try (PreparedStatement statement = connection.prepareStatement("SELECT tablename FROM pg_tables WHERE schemaname = ?")) {
                    statement.setString(1, schema);
                    try (ResultSet resultSet = statement.executeQuery()) {
                        while (resultSet.next()) {
                            String table = schema + "." + resultSet.getString(1);
                            // A skip entry may be qualified or bare: "public.audit" skips only
                            // that table, while "audit" skips a table of that name in every
                            // migrated schema.
                            if (!skipTables.contains(table) && !skipTables.contains(resultSet.getString(1))) {
                                tables.add(table);
                            }
                        }
                    }
                }
            }
        }
        // Sorting uses the qualified names, so tables are ordered by schema first, across all
        // schemas.
        Collections.sort(tables);
        MigrationStatus.getStatus().setTables(tables);
        MigrationStatus.getStatus().setSkipTables(new ArrayList<>(skipTables));
    }

    /**
     * Each fallback runs its own full upgrade in configuration order. The first SUCCESS is
     * returned, and an exception from one fallback stops the rest.
     */
    private MigrationResult tryFallbackHandlers(MigrationConfig migrationConfig) throws Exception {
        for (PGMigrate fallback : migrationConfig.getFallbackMigrationHandlers()) {
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Trying the fallback handler {0}", fallback.getClass().getName());
            if (fallback.upgrade(migrationConfig) == MigrationResult.SUCCESS) {
                return MigrationResult.SUCCESS;
            }
        }
        return MigrationResult.FAILURE;
    }

    private static Properties superUserParams(Properties srcDbParams, String superUserPassword, MigrationConfig migrationConfig) {
        // The clone keeps the url and port of the source, so these parameters still reach the old
        // server.
        Properties params = (Properties) srcDbParams.clone();
        params.setProperty("username", SUPERUSER);
        params.setProperty("password", superUserPassword);
        params.setProperty("sslDisabled", String.valueOf(migrationConfig.isSSLDisabled()));
        return params;
    }

    /**
     * Gives the handlers a plain data source built from the same url and credentials, which here
     * are the superuser ones.
     */
    private static PGSimpleDataSource dataSource(Properties dbParams) {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(dbParams.getProperty("url"));
        dataSource.setUser(dbParams.getProperty("username"));
        dataSource.setPassword(dbParams.getProperty("password"));
        return dataSource;
    }
}
