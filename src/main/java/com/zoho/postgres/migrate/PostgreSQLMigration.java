/*
 * Runs a PostgreSQL upgrade or downgrade in three calls that must come in order: prepare, migrate,
 * cleanup. prepare reads the server's persistence configuration, records the pre-migration DB
 * status and the installed version, checks the backup location for the chosen migration type, and
 * picks a handler class if none is set. migrate relies on that old version, finds the target pgsql
 * build, classifies the version difference and hands the work to the handler. Progress is shared
 * through the MigrationConfig, the MigrationStatus singleton and the notifier. cleanup passes on
 * to the handler.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.postgres.DefaultPostgresDBInitializer;
import com.adventnet.persistence.ConfigurationParser;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.notification.MessageType;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class contains all the steps to perform the migration process.
 */

public class PostgreSQLMigration {

    private static final Logger LOGGER = Logger.getLogger(PostgreSQLMigration.class.getName());

    /**
     * Shared with the migration handler; prepare and migrate write the old and new versions, the
     * upgrade type and the handler class back into it.
     */
    private final MigrationConfig migrationConfig;

    /**
     * PostgreSQLMigration constructor.
     *
     * @param config the migration configuration
     */
    public PostgreSQLMigration(MigrationConfig config) {
        migrationConfig = config;
        LOGGER.log(Level.INFO, "Migration Configurations");
        // Logs the full configuration once, at construction, before any step runs.
        LOGGER.log(Level.INFO, config.getConfigurations());
    }

    /**
     * Sets the PREPARING state and validates preconditions; it throws MigrationFailureException
     * when the backup location does not suit the migration type, or when the installed version is
     * below the configured minimum.
     */
    public void prepare() throws Exception {
        LOGGER.log(Level.INFO, "Preparing Migration Tool for migration");
        MigrationStatus.getStatus().setState(MigrationState.PREPARING);

        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Migration Tool for migration");

        // A JVM-wide system property, visible to all code in this process from here on.
        System.setProperty("stopscript", "false");

        LOGGER.log(Level.INFO, "Loading persistence-configuration.xml");
        Path confFilePath = Paths.get(migrationConfig.getServerHome(), "conf", "Persistence", "persistence-configurations.xml");
        ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());

        // Boolean.parseBoolean gives false for a missing key or any value other than "true" (case
        // ignored), so the server status check and the DumpMigration choice below are skipped.
        boolean startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));

        //Get the PostgreSQL server running status
        if(startDBServer && migrationConfig.getSrcDbAdapter().getDBType().equalsIgnoreCase("postgres")) {
            Properties srcDbParams = migrationConfig.getSrcDbParams();

            // Casts the initializer to the Postgres one, relying on the DB type being "postgres".
            // Port is read with get plus String.valueOf, so it parses whether stored as a String
            // or another object; a missing port becomes "null" and fails parsing.
            DBStatus dbStatus = ((DefaultPostgresDBInitializer) migrationConfig.getSrcDbAdapter().getDBInitializer())
                    .checkServerStatus(
                            srcDbParams.getProperty("Server"),
                            Integer.parseInt(String.valueOf(srcDbParams.get("Port"))),
                            srcDbParams.getProperty("username")
                    ) ? DBStatus.RUNNING : DBStatus.STOPPED;

            // Only recorded on this branch; otherwise MigrationStatus keeps whatever status it
            // already held, which the summary later prints.
            MigrationStatus.getStatus().setPreMigrationDBStatus(dbStatus);
            LOGGER.log(Level.INFO, "DB Server status before starting migration :: {0}", dbStatus.name());
        }

        // The old version comes from the install under dbHome; migrate compares against it, so
        // prepare must run first.
        migrationConfig.setOldVersion(new PGVersion(MigrationUtil.getPostgresVersion(migrationConfig.getDbHome().getAbsolutePath())));
        MigrationStatus.getStatus().setOldVersion(migrationConfig.getOldVersion());

        LOGGER.log(Level.INFO, "Existing version of PostgreSQL before migration :: {0}", migrationConfig.getOldVersion().version());

        // An upgrade needs an absent or empty backup location, because migrate extracts the new
        // build into it.
        if (migrationConfig.getMigrationType() == MigrationType.UPGRADE) {
            if (new File(migrationConfig.getBackupLocation()).exists()) {
                File[] files = new File(migrationConfig.getBackupLocation()).listFiles();

                // listFiles returns null when the path is not a directory or cannot be read; a
                // null result is let through here as if empty.
                if (files != null && files.length != 0) {
                    throw new MigrationFailureException("Backup Location is not empty");
                }
            } else {
                // The mkdirs result is only logged; a failed create does not stop preparation.
                LOGGER.log(Level.INFO, "Creating Backup Location [{0}], Status :: [{1}]", new Object[]{migrationConfig.getBackupLocation(), new File(migrationConfig.getBackupLocation()).mkdirs()});

                MigrationUtil.changePermissionOfFile(migrationConfig.getBackupLocation(), "755");
            }

            LOGGER.log(Level.INFO, "Backup Location [{0}] is clean", migrationConfig.getBackupLocation());

            if (migrationConfig.getMinimumVersion() != null) {
                PGVersion minimumVersion = migrationConfig.getMinimumVersion();

                // Compares the numeric fversion values; an installed version below the minimum
                // aborts before anything is extracted.
                if (migrationConfig.getOldVersion().getFversion() < minimumVersion.getFversion())
                    throw new MigrationFailureException("Minimum Required version is "+ migrationConfig.getMinimumVersion() +". Current version is "+migrationConfig.getOldVersion().version());
            }
        } else if (migrationConfig.getMigrationType() == MigrationType.DOWNGRADE) {
            // A downgrade needs an existing, non-empty backup, since migrate reads pgsql_old from
            // it.
            if (!new File(migrationConfig.getBackupLocation()).exists())
                throw new MigrationFailureException("Backup Location does not exists");

            File[] files = new File(migrationConfig.getBackupLocation()).listFiles();

            // Here a null listFiles result is treated as non-empty and passes.
            if (files != null && files.length == 0) {
                throw new MigrationFailureException("Backup Location is empty");
            }

            LOGGER.log(Level.INFO, "Backup Location [{0}] contains data", migrationConfig.getBackupLocation());
        }

        String dbName = migrationConfig.getSrcDbAdapter().getDBType();

        // Only fills in a handler when none is configured: Postgres with StartDBServer true gets
        // DumpMigration; every other case, mysql and mssql included, gets InstalledDBMigration.
        if (migrationConfig.getMigrationHandler() == null) {
            if (startDBServer && dbName.equalsIgnoreCase("postgres")) {
                migrationConfig.setMigrationHandlerClass(DumpMigration.class.getName());
            } else if (dbName.equalsIgnoreCase("mysql") || dbName.equalsIgnoreCase("mssql")) {
                migrationConfig.setMigrationHandlerClass(InstalledDBMigration.class.getName());
            } else {
                migrationConfig.setMigrationHandlerClass(InstalledDBMigration.class.getName());
            }
        }

        LOGGER.log(Level.INFO, "Migration Handler chosen for migration is {0}", migrationConfig.getMigrationHandlerClass());
    }

    /**
     * Migrates the given database using the defined configuration
     *
     * @throws Exception in case if any runtime error occurs
     */
    public MigrationResult migrate() throws Exception {
        // Returns SUCCESS when nothing needs doing, FAILURE when the handler throws, or the
        // handler's own result; a LOWER version difference, an invalid type or a missing downgrade
        // backup throw instead.
        LOGGER.log(Level.INFO, "Migrating the given database using the defined configuration");
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating the given database using the defined configuration");

        MigrationResult migrationResult;

        // Loads the PostgreSQL JDBC driver first, so a missing driver fails with
        // ClassNotFoundException before any files change.
        Class.forName("org.postgresql.Driver");

        // When dbHome exists but is not accessible, it prints a stack trace and returns SUCCESS at
        // once, without setting COMPLETED or sending the completion notice.
        if (migrationConfig.getDbHome().exists() && !migrationConfig.isAccessible()) {
            new Exception("Postgres database migration skipped, dbHome located outside of the serverHome.").printStackTrace();

            return MigrationResult.SUCCESS;
        }

        if (migrationConfig.getMigrationType() == MigrationType.UPGRADE) {
            // Removes a pgsql directory left from an earlier extraction so the unzip below writes
            // into an empty one; a failed delete only logs a warning.
            if (new File(migrationConfig.getBackupLocation(), "pgsql").exists()) {
                try {
                    LOGGER.log(Level.INFO, "Cleaning up pgsql directory present in backup location [{0}]", migrationConfig.getBackupLocation());
                    DeleteUtil.delete(new File(migrationConfig.getBackupLocation(), "pgsql").toPath()); //deletes the pgsql directory present in the backup directory for backup
                } catch (UncheckedIOException exception) {
                    LOGGER.log(Level.WARNING, "Exception occurred while deleting pgsql directory from backup location", exception);
                }
            }

            LOGGER.log(Level.INFO, "Extracting the given PostgreSQL Archive file");
            // The archive is expected to contain a pgsql directory, whose version is read next.
            migrationConfig.getArchiver().unzip(migrationConfig.getBuildLocation(), migrationConfig.getBackupLocation());//No I18N

            PGVersion newPGVersion = new PGVersion(MigrationUtil.getPostgresVersion(migrationConfig.getBackupLocation() + File.separator + "pgsql"));
            migrationConfig.setNewVersion(newPGVersion);
            MigrationStatus.getStatus().setNewVersion(migrationConfig.getNewVersion());

            LOGGER.log(Level.INFO, "Extracted version of PostgreSQL :: {0}", migrationConfig.getNewVersion().version());

            // Identical version strings mean no work: the extracted build is deleted and SUCCESS
            // returned. A null old version skips this check and goes on to classification.
            if (migrationConfig.getOldVersion().version != null && migrationConfig.getNewVersion().version.equals(migrationConfig.getOldVersion().version)) {
                LOGGER.info("Postgres database already migrated/canMigrate() returned false, hence ignoring DB migration steps.");
                try {
                    LOGGER.log(Level.INFO, "Deleting the extracted PostgreSQL patch");
                    DeleteUtil.delete(Paths.get(migrationConfig.getBackupLocation(), "pgsql")); //No I18N
                } catch (UncheckedIOException exception) {
                    LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
                }

                return MigrationResult.SUCCESS;
            }

            // Stored on the config because both the switch below and the handler read it through
            // getVersionDiffType.
            migrationConfig.setUpgradeType(MigrationUtil.getVersionDiffTypeForUpgrade(newPGVersion, migrationConfig.getOldVersion()));

            LOGGER.log(Level.INFO, "Upgrade Type :: {0}", migrationConfig.getVersionDiffType());

            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "{0} Upgrade", migrationConfig.getVersionDiffType());

            // INVALID returns SUCCESS with no change, LOWER notifies an ERROR and throws, and any
            // other type goes to the handler. Handler exceptions are caught and turned into
            // FAILURE with the reason recorded, so unlike LOWER they do not reach the caller.
            switch (migrationConfig.getVersionDiffType()) {
                case INVALID:
                    LOGGER.info("Skipping data folder migration since migration is supported only for bundled pgsql.");
                    return MigrationResult.SUCCESS;
                case LOWER:
                    String message = "Skipping pgsql migration.." + "the patch version [" + newPGVersion.version + "] is older to the current version [" + migrationConfig.getOldVersion().version + "]"; //No I18N
                    migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
                    throw new Exception(message);
                default:
                    try {
                        migrationResult = migrationConfig.getMigrationHandler().upgrade(migrationConfig);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        migrationResult = MigrationResult.FAILURE;
                        MigrationStatus.getStatus().setFailureReason(e);
                    }
            }
        } else if (migrationConfig.getMigrationType() == MigrationType.DOWNGRADE) {
            // A downgrade restores the build saved as pgsql_old in the backup location, so its
            // version becomes the new version.
            if (!new File(migrationConfig.getBackupLocation() + File.separator + "pgsql_old").exists()) { //No I18N
                throw new MigrationFailureException("Backup not found");
            }

            PGVersion newPGVersion = new PGVersion(MigrationUtil.getPostgresVersion(migrationConfig.getBackupLocation() + File.separator + "pgsql_old"));
            migrationConfig.setNewVersion(newPGVersion);
            MigrationStatus.getStatus().setNewVersion(migrationConfig.getNewVersion());

            LOGGER.log(Level.INFO, "Backup version of PostgreSQL :: {0}", migrationConfig.getNewVersion().version());

            // Uses the downgrade classifier; the same INVALID, LOWER and default mapping as for
            // upgrades follows.
            migrationConfig.setUpgradeType(MigrationUtil.getVersionDiffTypeForDowngrade(newPGVersion, migrationConfig.getOldVersion()));

            LOGGER.log(Level.INFO, "Downgrade Type :: {0}", migrationConfig.getVersionDiffType());

            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "{0} Downgrade", migrationConfig.getVersionDiffType());

            switch (migrationConfig.getVersionDiffType()) {
                case INVALID:
                    LOGGER.info("Skipping data folder migration since migration is supported only for bundled pgsql.");
                    return MigrationResult.SUCCESS;
                case LOWER:
                    String message = "Skipping pgsql migration.." + "the patch version [" + newPGVersion.version + "] is higher to the current version [" + migrationConfig.getOldVersion().version + "]"; //NO I18N
                    migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, message);
                    throw new Exception(message);
                default:
                    try {
                        migrationResult = migrationConfig.getMigrationHandler().downgrade(migrationConfig);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, e.getMessage(), e);
                        migrationResult = MigrationResult.FAILURE;
                        MigrationStatus.getStatus().setFailureReason(e);
                    }
            }
        } else {
            // Reached for any type other than UPGRADE or DOWNGRADE, including null, since ==
            // against enum constants does not throw.
            throw new MigrationFailureException("Invalid Migration Type");
        }

        // Set even when the result is FAILURE; the result value, not the state, carries success.
        MigrationStatus.getStatus().setState(MigrationState.COMPLETED);

        if (migrationConfig.logSummary()) {
            MigrationStatus migrationStatus = MigrationStatus.getStatus();

            LOGGER.log(Level.INFO, "----------------------------");
            LOGGER.log(Level.INFO, "PostgreSQL Migration Summary");
            LOGGER.log(Level.INFO, "----------------------------");
            LOGGER.log(Level.INFO, "Migration Type : {0}", migrationConfig.getMigrationType().name());
            LOGGER.log(Level.INFO, "");
            LOGGER.log(Level.INFO, "Old Version : {0}", migrationStatus.getOldVersion().version());
            LOGGER.log(Level.INFO, "New Version : {0}", migrationStatus.getNewVersion().version());
            LOGGER.log(Level.INFO, "");

            // Table and sanity counts are only logged for upgrades.
            if (migrationConfig.getMigrationType() == MigrationType.UPGRADE) {
                LOGGER.log(Level.INFO, "Tables Migrated  : {0}", migrationStatus.getTables().size());
                LOGGER.log(Level.INFO, "Tables Skipped   : {0}", migrationStatus.getSkipTables().size());
                LOGGER.log(Level.INFO, "");

                if (migrationConfig.testSanity()) {
                    LOGGER.log(Level.INFO, "Sanity Failed Tables  : {0}", migrationStatus.getSanityFailedTables().size());
                    LOGGER.log(Level.INFO, "");
                }
            }

            LOGGER.log(Level.INFO, "DB Running Status before migration : {0}", migrationStatus.getPreMigrationDBStatus().name());
            LOGGER.log(Level.INFO, "DB Running Status after migration  : {0}", migrationStatus.getPostMigrationDBStatus().name());
            LOGGER.log(Level.INFO, "");

            // Fills in the end time only if no step set a positive one earlier.
            if(MigrationStatus.getStatus().getEndTime() <= 0)
                MigrationStatus.getStatus().setEndTime(System.currentTimeMillis());

            // Splits the elapsed milliseconds: start 1000 and end 63450 give 62450 ms, logged as
            // 62 sec 450 ms.
            LOGGER.log(Level.INFO, "Total time taken for migration : {0} sec {1} ms", new Object[] {(MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime())/1000, (MigrationStatus.getStatus().getEndTime() - MigrationStatus.getStatus().getStartTime()) % 1000});
            LOGGER.log(Level.INFO, "Migration Result : {0}", migrationResult.name());

            // The failure reason is only set when the handler threw, so it is logged only then.
            if (migrationResult == MigrationResult.FAILURE && migrationStatus.getFailureReason() != null) {
                LOGGER.log(Level.SEVERE, "Failure Reason :: {0}", migrationStatus.getFailureReason());
            }
        }

        // Sent for every result that reaches this point, FAILURE included.
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migration Completed");

        return migrationResult;
    }

    /**
     * Does nothing when no handler is available; otherwise the handler releases its own resources.
     */
    public void cleanup() throws MigrationFailureException {
        if(migrationConfig.getMigrationHandler() != null) {
            migrationConfig.getMigrationHandler().cleanup();
        }
    }
}
