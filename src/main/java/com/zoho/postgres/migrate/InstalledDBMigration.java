/*
 * Upgrades or downgrades an installed PostgreSQL home by swapping whole directories. upgrade moves
 * the current db home to "<backup>/pgsql_old", moves the pre-extracted new version from
 * "<backup>/pgsql" into the db home, and then either initializes a data directory on a temporary
 * server or deletes it. downgrade reverses the swap. The object returned by
 * MigrationStatus.getStatus() carries state between steps: upgrade records the old and new
 * locations before calling preInvokeMigration, which reads the new location, and
 * postInvokeMigration reads the old one, so both hooks depend on upgrade having run first.
 */
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresConfUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.postgres.notification.MessageType;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InstalledDBMigration extends AbstractPGMigrate {

    private static final Logger LOGGER = Logger.getLogger(InstalledDBMigration.class.getName());

    @Override
    public MigrationResult upgrade(final MigrationConfig migrationConfig) throws Exception {
        // With a backup location of /b these resolve to /b/pgsql_old, which receives the current
        // home, and /b/pgsql, which is the source of the new version.
        final File pgsqlOldBackupLocation = new File(migrationConfig.getBackupLocation()+File.separator+"pgsql_old");
        final File pgsqlNewBackupLocation = new File(migrationConfig.getBackupLocation()+File.separator+"pgsql");
        // Both locations are recorded before preInvokeMigration, which reads
        // getNewDBExtractedLocation, and before postInvokeMigration, which reads getOldDBLocation.
        MigrationStatus.getStatus().setOldDBLocation(pgsqlOldBackupLocation);
        MigrationStatus.getStatus().setNewDBExtractedLocation(pgsqlNewBackupLocation);
        MigrationStatus.getStatus().setState(MigrationState.PRE_MIGRATING);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Pre Migration Steps in progress");
        // Runs before any directory is moved, so the old home is still at getDbHome() and the new
        // version is still in the backup folder.
        preInvokeMigration(migrationConfig);

        MigrationStatus.getStatus().setState(MigrationState.MIGRATING);

        if (migrationConfig.getDbHome().exists()) {
            //Move Old Data Directory to Backup
            LOGGER.log(Level.INFO, "Moving database to backup {0}",pgsqlOldBackupLocation);
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Moving database to backup");
            // If this first move fails, nothing has been relocated yet, so FAILURE is returned
            // without any rollback.
            boolean isMoved = MigrationUtil.moveDirectoryWithRetry(migrationConfig.getDbHome(), pgsqlOldBackupLocation, migrationConfig.getMoveDirectoryRetries());
            if (!isMoved) {
                LOGGER.severe("Unable to rename existing Postgres directory.");
                return MigrationResult.FAILURE;
            }
            LOGGER.log(Level.INFO, "{0} successfully renamed to {1}",new Object[]{migrationConfig.getOldVersion(),pgsqlOldBackupLocation});

            //Move new extracted directory to installation
            LOGGER.log(Level.INFO, "Moving new version [{0}] to installation",pgsqlNewBackupLocation);
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Moving new version to installation");
            isMoved = MigrationUtil.moveDirectoryWithRetry(pgsqlNewBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
            if(!isMoved){
                LOGGER.severe("Unable to move new Postgres from backup directory to pg home");
                //roll back the previous directory
                MigrationUtil.moveDirectoryWithRetry(pgsqlOldBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
                return MigrationResult.FAILURE;
            }
            LOGGER.log(Level.INFO, "{0} successfully moved to {1}",new Object[]{migrationConfig.getNewVersion(),migrationConfig.getDbHome()});
            //handling the data directory
            handleDataDirectoryForInstalledDB(migrationConfig);
        } else {
            //In some cases , DBServer may not be extracted to installation directory.
            LOGGER.info(pgsqlNewBackupLocation.toString());
            LOGGER.info(String.valueOf(pgsqlNewBackupLocation.exists()));
            LOGGER.log(Level.INFO, "Moving new version [{0}] to installation", pgsqlNewBackupLocation);
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Moving new version to installation");
            // Without an existing db home there is nothing to back up, so only the new version is
            // moved in.
            boolean isMoved = MigrationUtil.moveDirectoryWithRetry(pgsqlNewBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
            if (isMoved) {
                LOGGER.log(Level.INFO, "{0} successfully moved to {1}", new Object[]{migrationConfig.getNewVersion(), migrationConfig.getDbHome()});
                //handling data directory
                handleDataDirectoryForInstalledDB(migrationConfig);
            } else {
                LOGGER.severe("Unable to move new Postgres from backup directory to pg home");
                /**
                 ** In this case, pgsql_old folder will always cover the backup directory, and no need to
                 ** rename the pgsql_old folder back to pgsql, otherwise the product may fail to startup.
                 **/
            }
            // This is logged whether or not the move succeeded, and neither outcome returns
            // FAILURE, so execution continues to the post-migration steps.
            LOGGER.info("Skipping PostgreSQL data migration, since it is not bundled PostgreSQL installation");
        }
        MigrationStatus.getStatus().setState(MigrationState.POST_MIGRATING);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Post Migration Steps in progress");
        postInvokeMigration(migrationConfig);
        // SUCCESS is reached only if no step threw; exceptions from the data directory handling or
        // from the hooks propagate to the caller.
        return MigrationResult.SUCCESS;
    }

    /**
     * Controlled by the optional property init.data.dir.installed.db, which defaults to false.
     * When it is true, connection properties are built from the "postgres" section of
     * persistence-configurations.xml with the defaults laid over them. A free port is chosen,
     * initPgsql is run, and a temporary server is started to prepare template1 and is stopped
     * again. When it is false, the data directory under the db home is deleted.
     */
    protected void handleDataDirectoryForInstalledDB(MigrationConfig upgradeConfig) throws Exception{

        final Properties genPatchProps = upgradeConfig.getOptionalProperties();
        final File pgHome = upgradeConfig.getDbHome();
        if (Boolean.parseBoolean(genPatchProps.getProperty("init.data.dir.installed.db", "false"))){
            LOGGER.log(Level.INFO, "Initializing data directory");
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Initializing data directory");

            // Built from the server.home system property; if that property is unset, the
            // concatenation yields a path beginning with "null".
            String fileName = System.getProperty("server.home")+"/conf/Persistence/persistence-configurations.xml";
            ConfigurationParser parser =  new ConfigurationParser(fileName);
            Properties dbProps = parser.getConfigurationProps("postgres");
            // A null section means no postgres configuration, so the defaults alone are used.
            if (dbProps == null){
                dbProps = new Properties();
            }
            Properties dbParams = getDefaultDBProps();
            //get a free port
            String oldPort = genPatchProps.getProperty("pgsql.start.port",String.valueOf(dbParams.getProperty("Port")));
            int port = Integer.parseInt(oldPort);

            // Probes upward one port at a time. For example, if 5432 is busy and 5433 is free,
            // 5433 is used. Once the counter passes 65535, the method throws.
            while(!Starter.isPortFree(port)){
                if ((++port) > 65535) {
                    throw new Exception("Port is not available for starting old postgres");
                }
            }
            LOGGER.log(Level.INFO, "Port for starting PostgreSQL :: {0}", port);

            dbParams.put("Port",String.valueOf(port));
            dbParams.put("url", dbParams.getProperty("url").replace("5432", String.valueOf(dbParams.getProperty("Port"))));
            String superUserPassword = upgradeConfig.getPasswordProvider().getPassword(upgradeConfig,"postgres");
            // The password from the migration's provider is passed through the persistence layer's
            // "postgres" password provider, and that result is used as both the superuser password
            // and the connection password.
            superUserPassword = PersistenceUtil.getDBPasswordProvider("postgres").getPassword(superUserPassword);
            dbParams.put("superuser_pass",superUserPassword);
            dbParams.put("password",superUserPassword);
            // Entries in dbParams overwrite any entries with the same key that came from the XML
            // configuration.
            dbProps.putAll(dbParams);
            final DBAdapter dbAdapter = PersistenceInitializer.createDBAdapter(dbProps);
            dbAdapter.initialize(dbProps);
            LOGGER.log(Level.INFO, "Going to proceed with bundled data directory");
            upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Going to proceed with bundled data directory");
            // Reads the pg_hba records of the old home that upgrade moved to pgsql_old; the
            // algorithm derived from them is passed to initPgsql in both branches below.
            List<Properties> existingRecords = MigrationUtil.getExistingConfFileRecords(new File(upgradeConfig.getBackupLocation()+File.separator+"pgsql_old"));
            LOGGER.log(Level.INFO, "HBA Records in old pg_hba.conf  :: {0}", existingRecords);
            String oldAlgorithm = MigrationUtil.getAlgorithm(existingRecords);
            if(upgradeConfig.isReuseDataDir()) {
                List<Properties> newRecords = MigrationUtil.getExistingConfFileRecords(upgradeConfig.getDbHome());
                LOGGER.log(Level.INFO, "HBA Records in new pg_hba.conf  :: {0}", newRecords);
                String newAlgorithm = MigrationUtil.getAlgorithm(newRecords);

                boolean isAlgorithmDifferent = !oldAlgorithm.equals(newAlgorithm);
                if(isAlgorithmDifferent){
                    LOGGER.log(Level.SEVERE, "Both data directory algorithms are different");
                }
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing data directory");
                // When the data directory is reused, the password is passed only if the old and
                // new hba algorithms differ; otherwise null is passed.
                MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), isAlgorithmDifferent ? superUserPassword : null, oldAlgorithm);
                LOGGER.log(Level.INFO, "PostgreSQL Database System Identifier :: {0}", PostgresConfUtil.getSystemIdentifier(upgradeConfig.getDbHome()));
            }else {
                // Without reuse, any existing data directory is removed so initPgsql creates a
                // fresh one. A failed delete is only logged, and initialization still runs.
                File dataDir = new File(upgradeConfig.getDbHome(),"data");
                if(dataDir.exists()){
                    LOGGER.log(Level.INFO, "Deleting data directory at {0} as reuse data directory configuration is set to false"
                            , dataDir.getAbsolutePath());
                    try {
                        DeleteUtil.delete(dataDir.toPath());
                    }catch (UncheckedIOException exception){
                        LOGGER.log(Level.WARNING, "Exception occurred while deleting data directory",exception);
                    }
                }
                upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Initializing data directory");
                // A fresh data directory always receives the superuser password.
                MigrationUtil.executeInitPgsqlScript(upgradeConfig.getServerHome(), upgradeConfig.getDbHome().getAbsolutePath(), superUserPassword, oldAlgorithm);
            }

            final String url = dbParams.getProperty("url");

            try {
                LOGGER.info("Going to start new DB server");
                // Started with the user "temp" and a null password, on the URL that carries the
                // free port.
                dbAdapter.startDB(dbParams.getProperty("url"), "temp", null);

                if (upgradeConfig.isReuseDataDir()) {
                    LOGGER.info("Preparing Destination Database");
                    upgradeConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Preparing Destination Database");
                    // Runs only when the reused data directory keeps its existing credentials.
                    MigrationUtil.validateAndChangePassword(dbParams, upgradeConfig);
                }

                // replaceAll treats the database name as a regular expression. With the default
                // DBName of "template1", the URL is unchanged.
                final String templateUrl = url.replaceAll(dbAdapter.getDBProps().getProperty("DBName"), "template1");
                // If db.home is missing, the adapter is re-initialized with a copy of its own
                // properties that has db.home set, rather than by editing the properties it holds.
                if (dbAdapter.getDBProps().getProperty("db.home") == null || dbAdapter.getDBProps().getProperty("db.home").isEmpty()) {
                    Properties pgDbProps = (Properties) dbAdapter.getDBProps().clone();
                    pgDbProps.setProperty("db.home",upgradeConfig.getDbHome().getAbsolutePath());
                    dbAdapter.initialize(pgDbProps);
                }
                LOGGER.info(dbAdapter.getDBProps().getProperty("db.home"));
                // Connects as the postgres superuser; try-with-resources closes the connection
                // before the server is stopped in the finally block.
                try (final Connection connection = DriverManager.getConnection(templateUrl, "postgres", dbParams.getProperty("superuser_pass"))) {
                    dbAdapter.validateVersion(connection);
                    dbAdapter.prepareDatabase(connection);
                }
            }
            finally {
                // The server is stopped even if validation or preparation throws, using the "temp"
                // username and the superuser password.
                dbAdapter.stopDB(url,dbParams.getProperty("username"), dbParams.getProperty("password"));
            }
        }
        else{
            // With initialization disabled, no data directory should remain under the installed
            // home, so any existing one is deleted and a failed delete is only logged.
            LOGGER.log(Level.INFO,"Cleaning up data directory as init.data.dir.installed.db is {0}",genPatchProps.getProperty("init.data.dir.installed.db", "false"));
            final File dataDir = Paths.get(pgHome.getAbsolutePath(),"data").toFile();
            if(dataDir.exists()){
                try {
                    DeleteUtil.delete(dataDir.toPath());
                }catch (UncheckedIOException exception){
                    LOGGER.log(Level.WARNING, "Exception occurred while deleting data directory",exception);
                }
            }
        }
    }

    /**
     * Port 5432 and the URL must stay consistent, because the port substitution in
     * handleDataDirectoryForInstalledDB searches the URL for "5432". minsize and maxsize are
     * stored as Integer values, so Properties.getProperty returns null for them.
     */
    protected Properties getDefaultDBProps(){
        final Properties dbProps = new Properties();
        dbProps.put("drivername", "org.postgresql.Driver");
        dbProps.put("url", "jdbc:postgresql://localhost:5432/template1?charSet=UTF-8");
        dbProps.put("DBName", "template1");
        dbProps.put("Server", "localhost");
        dbProps.put("Port", "5432");
        dbProps.put("minsize", 1);
        dbProps.put("maxsize", 20);
        dbProps.put("username", "temp");
        dbProps.put("transaction_isolation", "TRANSACTION_READ_COMMITTED");
        dbProps.put("exceptionsorterclassname","com.adventnet.db.adapter.postgres.PostgresExceptionSorter");
        return dbProps;
    }

    /**
     * Holds no resources of its own, so there is nothing to release.
     */
    @Override
    public void cleanup() {
    }


    /**
     * The current home is moved aside to a sibling folder named with the current time in
     * milliseconds, for example pgsql_12345 next to the db home, and pgsql_old is then moved back
     * into the db home. On success, the aside copy is deleted. If the move back fails, the aside
     * copy is moved back in instead.
     */
    @Override
    public MigrationResult downgrade(final MigrationConfig migrationConfig) throws Exception {
        final File pgsqlOldBackupLocation = new File(migrationConfig.getBackupLocation()+File.separator+"pgsql_old");
        final long currentTimeMillis = System.currentTimeMillis();
        final File backupOrigDBLocation = Paths.get(migrationConfig.getDbHome().getParent(),"pgsql_"+currentTimeMillis).toFile();
        LOGGER.log(Level.INFO, "Moving database to backup {0}",backupOrigDBLocation);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Moving database to backup");
        // If this move fails, nothing has changed yet, so FAILURE is returned directly.
        final boolean moveToBackup = MigrationUtil.moveDirectoryWithRetry(migrationConfig.getDbHome(), backupOrigDBLocation, migrationConfig.getMoveDirectoryRetries());
        if (!moveToBackup) {
            LOGGER.log(Level.SEVERE, "Moving database to backup failed.");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "Moving database to backup failed.");
            return MigrationResult.FAILURE;
        }

        LOGGER.log(Level.INFO, "Moving backup database {0} to installation",pgsqlOldBackupLocation);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO,"Moving backup database to installation");
        final boolean moveFromBackup = MigrationUtil.moveDirectoryWithRetry(pgsqlOldBackupLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
        if (moveFromBackup) {
            LOGGER.log(Level.INFO, "PostgreSQL downgraded from {0} to {1}",new Object[]{migrationConfig.getOldVersion(),migrationConfig.getNewVersion()});
            if (Paths.get(migrationConfig.getDbHome().getPath(),"data").toFile().exists()) {
                LOGGER.info("Executing initPgsql script to change data directory permission");
                migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Resetting Permissions");
                // Called with null password and algorithm, only to reset permissions on the
                // restored data directory.
                MigrationUtil.executeInitPgsqlScript(migrationConfig.getServerHome(), migrationConfig.getDbHome().getAbsolutePath(), null,null);
            }
            else{
                LOGGER.info("Skipping initPgsql as data directory doesn't exists");
            }
            // The result is fixed before the delete, so a failure to delete the aside copy is
            // logged as SEVERE but still returns SUCCESS.
            final MigrationResult returnVal = MigrationResult.SUCCESS;
            LOGGER.log(Level.INFO, "Deleting {0}",backupOrigDBLocation.getAbsolutePath());
            try {
                DeleteUtil.delete(backupOrigDBLocation.toPath());
            } catch (UncheckedIOException exception){
                LOGGER.log(Level.SEVERE, "Unable to delete old pgsql[{0}] directory.", backupOrigDBLocation.getAbsolutePath());
            }
            return returnVal;
        }
        else{
            LOGGER.log(Level.SEVERE, "PostgreSQL downgrade failed. The action can''t be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
            migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.ERROR, "PostgreSQL downgrade failed. The action can''t be completed because the folder or a file in it is open in another program. Close the folder or file and try again.");
            LOGGER.log(Level.INFO, "Restoring backup {0} to installation",backupOrigDBLocation);
            //Restoring database from backup
            MigrationUtil.moveDirectoryWithRetry(backupOrigDBLocation, migrationConfig.getDbHome(), migrationConfig.getMoveDirectoryRetries());
            return MigrationResult.FAILURE;
        }
    }

    /**
     * Collects extension conf file names: three built-in names plus the comma-separated entries of
     * ext.conf.files, trimmed. Because a set is used, duplicates collapse; for example "a.conf,
     * postgres_ext.conf" adds only a.conf. The names are then passed with the old and new homes to
     * handleExtendedConfMigration, and handlePGConfiguration is then run on the new home. The new
     * home is read from the migration status, so upgrade must set it before this runs.
     */
    @Override
    public void preInvokeMigration(final MigrationConfig migrationConfig) throws Exception {
        LOGGER.log(Level.INFO, "Invoked PreInvoke Migration");
        final File oldPgHome = migrationConfig.getDbHome();
        final File newPgHome = MigrationStatus.getStatus().getNewDBExtractedLocation();
        Set<String> extFiles = new HashSet<>();
        extFiles.add("zzframework_ext.conf");
        extFiles.add("aaframework_ext.conf");
        extFiles.add("postgres_ext.conf");
        String extConf = migrationConfig.getOptionalProperties().getProperty("ext.conf.files");
        // A null or empty property leaves only the three built-in names.
        if(extConf!=null&&!extConf.isEmpty()) {
            String[] extConfFiles = extConf.split(",");
            for(String file : extConfFiles) {
                extFiles.add(file.trim());
            }
        }
        handleExtendedConfMigration(oldPgHome,newPgHome,extFiles);
        handlePGConfiguration(newPgHome,migrationConfig);
    }

    /**
     * Acts only on a MAJOR version difference with init.data.dir.installed.db set to true. It
     * passes pgsql_old, recorded by upgrade, and the now-installed db home to
     * handlePGHbaConfMigration; otherwise it does nothing.
     */
    @Override
    public void postInvokeMigration(final MigrationConfig migrationConfig) throws Exception{
        if(migrationConfig.getVersionDiffType()== PGVersion.DiffType.MAJOR) {
            LOGGER.log(Level.INFO, "Invoked PostInvoke Migration");
            final File oldPgHome = MigrationStatus.getStatus().getOldDBLocation();
            final File newPgHome = migrationConfig.getDbHome();
            if (Boolean.parseBoolean(migrationConfig.getOptionalProperties().getProperty("init.data.dir.installed.db", "false"))){
                handlePGHbaConfMigration(oldPgHome,newPgHome);
            }
        }
    }
}
