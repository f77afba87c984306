package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;

import javax.sql.DataSource;

/**
 * Both hooks default to doing nothing, so an implementation overrides only the side it needs,
 * before or after the migration.
 */
public interface DBHandler {

    /**
     * Implemented method invoked before migration upgrade/downgrade is performed.
     *
     * @param dbAdapter  The dbAdapter.
     * @param dataSource The dataSource.
     */
    default void preHandle(DBAdapter dbAdapter, DataSource dataSource) {
        // Override when needed.
    }

    /**
     * Implemented method invoked after migration upgrade/downgrade is performed.
     *
     * @param dbAdapter  The dbAdapter.
     * @param dataSource The dataSource.
     */
    default void postHandle(DBAdapter dbAdapter, DataSource dataSource) {
        // Override when needed.
    }

}
