/*
 * After a migration, runs a database-wide ANALYZE and then a CHECKPOINT on a bundled database. It
 * connects as the postgres superuser, using the superuser password and URL from the adapter's DB
 * properties. Failures are logged and not rethrown.
 */
package com.zoho.postgres.migrate.handler;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.postgres.migrate.DBHandler;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class AnalyzePostMigration implements DBHandler {
    private static final Logger LOGGER = Logger.getLogger(AnalyzePostMigration.class.getName());

    @Override
    public void postHandle(DBAdapter dbAdapter, DataSource dataSource) {
        // Only bundled databases are analyzed; for any other database the handler returns without
        // connecting.
        if (!dbAdapter.isBundledDB()) {
            return;
        }
        String analyzeSQL = "ANALYZE";
        try {
            // Keeps only the major and minor parts: "13.4.1" gives 13.4, which is above 12, so
            // SKIP_LOCKED is used. A version with no dot throws here, is logged, and plain ANALYZE
            // is kept.
            String[] versionIndex = dbAdapter.getDBInitializer().getVersion().split("\\.");
            String shortVersion = versionIndex[0] + "." + versionIndex[1];
            Float dbVer = new Float(shortVersion);
            if (dbVer > 12) {
                analyzeSQL = "ANALYZE (SKIP_LOCKED true)";
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception occurred while getting db version", e);
        }
        String superUserPassword = (String) dbAdapter.getDBProps().get("superuser_pass");
        String url = dbAdapter.getDBProps().getProperty("url");
        try (Connection connection = DriverManager.getConnection(url, "postgres", superUserPassword); Statement statement = connection.createStatement()) {
            LOGGER.log(Level.INFO, "Analyzing all tables in the database");
            statement.execute(analyzeSQL);
            LOGGER.log(Level.INFO, "Analyzing completed.");
            LOGGER.log(Level.INFO, "Triggering a manual checkpoint");
            // Runs on the same statement only after ANALYZE succeeds, so a failed ANALYZE also
            // skips the checkpoint.
            statement.execute("checkpoint");
            LOGGER.log(Level.INFO, "Checkpoint completed.");
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while analyzing tables", e);
        }
    }
}
