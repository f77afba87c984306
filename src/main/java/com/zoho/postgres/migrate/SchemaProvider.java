package com.zoho.postgres.migrate;

import java.sql.Connection;
import java.util.Set;

/**
 * It has a single method, so a lambda over the Connection can supply the schemas.
 */
@FunctionalInterface
public interface SchemaProvider {

    /**
     * <p>
     *     Returns the schemas to migrate where a default PostgreSQL schema is not set.
     * </p>
     *
     * @return the set of non default schemas to migrate.
     */
    Set<String> getSchemasToMigrate(Connection connection);
}
