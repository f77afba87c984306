package com.zoho.postgres.migrate;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/**
 * Interface to implement for getting list of tables for sanity and performing sanity test on migrated DB.
 */
public interface PostgreSQLSanity {

    /**
     * Returns list of table names that needs to be included in sanity test.
     *
     * @param dbName     database name on which migration is performed
     * @param schemaName schema name in the database to test sanity for
     * @param userName   database username
     * @return list of table names that needs to be included in sanity test
     * @throws SQLException if database error occurs
     */
    List<String> getTableNamesForSanity(String dbName, String schemaName, String userName) throws SQLException;

    /**
     * Performs custom sanity on migrated database.
     *
     * @param prodDbParams previous database connection properties
     * @param destDbParams changed database properties
     * @return true if sanity test passes
     * @throws Exception if database error occurs
     */
    boolean testSanity(Properties prodDbParams, Properties destDbParams) throws Exception;
}
