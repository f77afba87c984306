/*
 * Checks a migration by counting the rows of each base table of the public schema in the source
 * and in the destination database, and flags every table whose two counts differ. testSanity
 * stores the production parameters first because getTableNamesForSanity opens its own connection
 * with them, so testSanity must run before the listing is used on its own. The failed tables go to
 * the shared MigrationStatus, and the result is true only when that list is empty.
 */
package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares the row count of every table of the migrated schema between the old and the new database.
 */
public class DefaultSanityTester implements PostgreSQLSanity {

    private static final Logger LOGGER = Logger.getLogger(DefaultSanityTester.class.getName());
    private static final String SCHEMA = "public";

    /**
     * Set by testSanity and read by getTableNamesForSanity; it is null until testSanity has run.
     */
    private Properties prodDbParams;

    /** The base tables of the schema that the user may read, in the database of the production parameters. */
    @Override
    public List<String> getTableNamesForSanity(String dbName, String schemaName, String userName) throws SQLException {
        List<String> tables = new ArrayList<>();
        // has_table_privilege keeps only tables the given user can SELECT, and quote_ident builds
        // the qualified name so that mixed-case names resolve; ordering by name keeps the checks
        // and their log lines in a stable order.
        try (Connection connection = connect(prodDbParams);
             PreparedStatement statement = connection.prepareStatement("SELECT table_name FROM information_schema.tables WHERE table_catalog = ? AND table_schema = ?"
                     + " AND table_type = 'BASE TABLE' AND has_table_privilege(?, quote_ident(table_schema) || '.' || quote_ident(table_name), 'SELECT') ORDER BY table_name")) {
            statement.setString(1, dbName);
            statement.setString(2, schemaName);
            statement.setString(3, userName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    tables.add(resultSet.getString(1));
                }
            }
        }
        return tables;
    }

    @Override
    public boolean testSanity(Properties prodDbParams, Properties destDbParams) throws Exception {
        this.prodDbParams = prodDbParams;
        List<String> failedTables = new ArrayList<>();
        try (Connection prod = connect(prodDbParams); Connection dest = connect(destDbParams)) {
            // The list comes from the source catalog and the production user, so a table that
            // exists only in the destination is never checked.
            for (String table : getTableNamesForSanity(prod.getCatalog(), SCHEMA, prodDbParams.getProperty("username"))) {
                long prodCount = count(prod, table);
                long destCount = count(dest, table);
                // A table that cannot be counted gives -1 on that side, so source 10 against
                // destination -1 fails; it passes only if both sides fail.
                if (prodCount != destCount) {
                    LOGGER.log(Level.SEVERE, "Sanity failed for table {0}: {1} rows before, {2} after", new Object[]{table, prodCount, destCount});
                    failedTables.add(table);
                }
            }
        }
        // DumpMigration reads this list back from the status for its failure message.
        MigrationStatus.getStatus().setSanityFailedTables(failedTables);
        return failedTables.isEmpty();
    }

    private static long count(Connection connection, String table) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM \"" + SCHEMA + "\".\"" + table.replace("\"", "\"\"") + "\"")) {
            resultSet.next();
            return resultSet.getLong(1);
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Table " + table + " could not be counted", e);
            // -1 can never equal a real count, so a table that cannot be read is treated as a
            // mismatch.
            return -1;
        }
    }

    private static Connection connect(Properties dbParams) throws SQLException {
        return DriverManager.getConnection(dbParams.getProperty("url"), dbParams.getProperty("username"), dbParams.getProperty("password"));
    }
}
