package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Interface to implement for getting list of tables to skip during migration.
 */
public interface SkipTableHandler {

    /**
     * Returns the list of tables to skip during schema migration
     *
     * @return list of table names
     * @throws SQLException - if database error occurs
     */
    List<String> getTablesToSkipSchema(Connection connection) throws SQLException;

    /**
     * Returns the list of tables to skip data migration during migration
     *
     * @return list of table names to be skipped
     * @throws SQLException - if database error occurs
     */
    List<String> getTablesToSkipData(Connection connection) throws SQLException;
}
