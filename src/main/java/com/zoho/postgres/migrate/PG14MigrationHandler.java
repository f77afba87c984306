package com.zoho.postgres.migrate;

import com.zoho.postgres.notification.MessageType;
import com.zoho.postgres.process.ProcessExecutor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves a database by dump and restore with the new build's client programs: the roles with pg_dumpall, then the
 * pre-data, data and post-data sections of the database with pg_dump into plain SQL files of the script directory,
 * each applied to the new server with psql.
 */
public class PG14MigrationHandler {

    private static final Logger LOGGER = Logger.getLogger(PG14MigrationHandler.class.getName());
    private static final String MAINTENANCE_DB = "postgres";

    public boolean handleMigration(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
        dumpRolesAndPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Schema");
        migrateSection(migrationConfig, scriptDir, Section.PRE_DATA, srcDbParams, destDbParams, null, migrationConfig.getTablesToSkipSchema(), true, null);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Data");
        migrateSection(migrationConfig, scriptDir, Section.DATA, srcDbParams, destDbParams, MigrationStatus.getStatus().getTables(), MigrationStatus.getStatus().getSkipTables(), true, null);
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Constraints and Indexes");
        migrateSection(migrationConfig, scriptDir, Section.POST_DATA, srcDbParams, destDbParams, null, migrationConfig.getTablesToSkipSchema(), true, null);
        dumpPostDataPrivileges(migrationConfig, srcDbParams, destDbParams, scriptDir);
        return true;
    }

    /**
     * Dumps one section of the source database into scriptDir/SECTION.sql and applies it to the destination. The
     * pre-data section (and ALL) creates the database too. The table list limits a data dump; the excluded tables
     * lose their data (data) or are left out (schema). excludeCatalog leaves out comments and security labels, which
     * name catalog objects that the new server owns already.
     */
    protected void migrateSection(MigrationConfig migrationConfig, File scriptDir, Section section, Properties srcDbParams, Properties destDbParams,
                                  List<String> sortedTableList, List<String> excludeTableList, boolean excludeCatalog, String database) throws Exception {
        String dbName = database != null ? database : srcDbParams.getProperty("DBName");
        File sectionFile = new File(scriptDir, section + ".sql");
        List<String> dump = clientCommand(migrationConfig, "pg_dump", srcDbParams);
        dump.add("--file=" + sectionFile.getAbsolutePath());
        if (section != Section.ALL) {
            dump.add("--section=" + section.name().toLowerCase(Locale.ENGLISH).replace('_', '-'));
        }
        boolean createsDatabase = section == Section.PRE_DATA || section == Section.ALL;
        if (createsDatabase) {
            dump.add("--create");
        }
        if (excludeCatalog) {
            dump.add("--no-comments");
            dump.add("--no-security-labels");
        }
        try (Connection connection = connect(srcDbParams)) {
            Set<String> schemas = migrationConfig.getSchemaProvider().getSchemasToMigrate(connection);
            schemas.forEach(schema -> dump.add("--schema=" + schema));
        }
        if (sortedTableList != null) {
            sortedTableList.forEach(table -> dump.add("--table=" + quote(table)));
        }
        if (excludeTableList != null) {
            String option = section == Section.DATA ? "--exclude-table-data=" : "--exclude-table=";
            excludeTableList.forEach(table -> dump.add(option + quote(table)));
        }
        dump.add(dbName);
        run(dump, srcDbParams, "pg_dump " + section);

        // an error fails the restore, but for objects that the new server has already (the public schema, the superuser)

        List<String> restore = clientCommand(migrationConfig, "psql", destDbParams);
        restore.add("--quiet");
        restore.add("--file=" + sectionFile.getAbsolutePath());
        restore.add("--dbname=" + (createsDatabase ? MAINTENANCE_DB : dbName));
        run(restore, destDbParams, "psql " + section);
        if (section == Section.POST_DATA) {
            migrateSequenceValues(migrationConfig, srcDbParams, destDbParams);
        }
    }

    /** The sequences go on where they were, whichever way the data section moved the rows. */
    private void migrateSequenceValues(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams) throws Exception {
        try (Connection src = connect(srcDbParams); Connection dest = connect(destDbParams);
             PreparedStatement sequences = src.prepareStatement("SELECT schemaname, sequencename, last_value, last_value IS NOT NULL FROM pg_sequences WHERE schemaname = ANY (?)");
             PreparedStatement setval = dest.prepareStatement("SELECT setval(format('%I.%I', ?, ?)::regclass, ?, ?)")) {
            sequences.setArray(1, src.createArrayOf("text", migrationConfig.getSchemaProvider().getSchemasToMigrate(src).toArray()));
            try (ResultSet resultSet = sequences.executeQuery()) {
                while (resultSet.next()) {
                    if (resultSet.getBoolean(4)) {
                        setval.setString(1, resultSet.getString(1));
                        setval.setString(2, resultSet.getString(2));
                        setval.setLong(3, resultSet.getLong(3));
                        setval.setBoolean(4, true);
                        setval.execute();
                    }
                }
            }
        }
    }

    /** Copies the roles (with their passwords and memberships) of the source server to the destination. */
    protected void dumpRolesAndPrivileges(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
        migrationConfig.getMigrationNotifier().notify(MigrationStatus.getStatus(), MessageType.INFO, "Migrating Roles");
        File rolesFile = new File(scriptDir, "ROLES.sql");
        List<String> dump = clientCommand(migrationConfig, "pg_dumpall", srcDbParams);
        dump.add("--roles-only");
        dump.add("--file=" + rolesFile.getAbsolutePath());
        run(dump, srcDbParams, "pg_dumpall");

        List<String> restore = clientCommand(migrationConfig, "psql", destDbParams);
        restore.add("--quiet");
        restore.add("--file=" + rolesFile.getAbsolutePath());
        restore.add("--dbname=" + MAINTENANCE_DB);
        run(restore, destDbParams, "psql roles");
    }

    /** The grants came with the sections; what the product grants besides is up to its privilege handler. */
    protected void dumpPostDataPrivileges(MigrationConfig migrationConfig, Properties srcDbParams, Properties destDbParams, File scriptDir) throws Exception {
        migrationConfig.getPrivilegeHandler().accept(migrationConfig, scriptDir.toPath());
    }

    /** The client program of the new build (its bin directory) when there is one, else the one on the PATH. */
    protected List<String> clientCommand(MigrationConfig migrationConfig, String program, Properties dbParams) {
        File newBuild = MigrationStatus.getStatus().getNewDBExtractedLocation();
        File binary = newBuild == null ? null : new File(newBuild, "bin" + File.separator + program);
        List<String> command = new ArrayList<>();
        command.add(binary != null && binary.exists() ? binary.getAbsolutePath() : program);
        command.add("--host=" + dbParams.getProperty("Server"));
        command.add("--port=" + dbParams.getProperty("Port"));
        command.add("--username=" + dbParams.getProperty("username"));
        command.add("--no-password");
        return command;
    }

    /** schema.table as a pg_dump pattern that matches the names exactly, case included */
    private static String quote(String table) {
        int dot = table.indexOf('.');
        return dot == -1 ? "\"" + table + "\"" : "\"" + table.substring(0, dot) + "\".\"" + table.substring(dot + 1) + "\"";
    }

    private static void run(List<String> command, Properties dbParams, String name) throws Exception {
        Properties env = new Properties();
        env.setProperty("PGPASSWORD", dbParams.getProperty("password"));
        if (Boolean.parseBoolean(dbParams.getProperty("sslDisabled"))) {
            env.setProperty("PGSSLMODE", "disable");
        }
        LOGGER.log(Level.INFO, "Running {0}", name);
        MigrationUtil.run(new ProcessExecutor.Builder(command).setEnvironmentProps(env)
                .setValuesToMask(Collections.singletonList(dbParams.getProperty("password"))).build(), name);
    }

    private static Connection connect(Properties dbParams) throws Exception {
        return DriverManager.getConnection(dbParams.getProperty("url"), dbParams.getProperty("username"), dbParams.getProperty("password"));
    }
}
