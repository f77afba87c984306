/*
 * Supplies the password of the postgres user during migration. For a PostgreSQL source, when the
 * server's persistence configuration has StartDBServer enabled, it starts the old database from
 * the backup's pgsql_old directory. It then reads the stored password for postgres from
 * DBCredentialsAudit, passes it through the persistence layer's DB password provider, and stops
 * the database again. Every failure path falls back to the fixed default password string.
 */
package com.zoho.postgres.password;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPasswordProvider implements PasswordProvider
{
    private static final Logger LOGGER = Logger.getLogger(DefaultPasswordProvider.class.getName());

    @Override
    public String getPassword(MigrationConfig migrationConfig, String userName)
    {
        // Only the postgres user is handled; any other or null username gets null.
        if (userName != null && userName.equals("postgres")) {
            Properties srcDbParams = migrationConfig.getSrcDbParams();
            // A source URL that is not a PostgreSQL JDBC URL needs no lookup, so the default
            // string is returned at once.
            if (!srcDbParams.getProperty("url").contains("jdbc:postgresql")) {
                return "<DEFAULT_DB_PASSWORD>";
            }
            // The old database is started from the backup copy under the backup location, not from
            // the live server home.
            String dbHome = migrationConfig.getBackupLocation() + File.separator + "pgsql_old";
            Path confFilePath = Paths.get(migrationConfig.getServerHome(), "conf", "Persistence", "persistence-configurations.xml");
            try {
                ConfigurationParser cp = new ConfigurationParser(confFilePath.toString());
                // A missing or non-"true" value parses to false, which skips the lookup and
                // returns the default string.
                boolean startDBServer = Boolean.parseBoolean(cp.getConfigurationValue("StartDBServer"));
                if (startDBServer) {
                    try {
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DBCredentialsAudit"));
                        Column passwordColumn = new Column("DBCredentialsAudit", "PASSWORD");
                        passwordColumn.setDataType("SCHAR");
                        ColumnDefinition columnDefinition = new ColumnDefinition();
                        columnDefinition.setColumnName("PASSWORD");
                        columnDefinition.setTableName("DBCredentialsAudit");
                        columnDefinition.setDataType("SCHAR");
                        passwordColumn.setDefinition(columnDefinition);
                        selectQuery.addSelectColumn(passwordColumn);
                        // Filters the audit rows to USERNAME "postgres"; only the first matching
                        // row is read below.
                        selectQuery.setCriteria(new Criteria(new Column("DBCredentialsAudit", "USERNAME"), "postgres", 0));
                        // The database is started before connecting with the source credentials,
                        // and the finally block below stops it.
                        MigrationUtil.startDB(migrationConfig.getSrcDbAdapter(), dbHome, srcDbParams.getProperty("url"));
                        try (Connection connection = DriverManager.getConnection(srcDbParams.getProperty("url"), srcDbParams.getProperty("username"), srcDbParams.getProperty("password")); Statement statement = connection.createStatement()) {
                            try (ResultSet resultSet = statement.executeQuery(migrationConfig.getSrcDbAdapter().getSQLGenerator().getSQLForSelect(selectQuery))) {
                                if (resultSet.next()) {
                                    // Returning from inside the try still runs the finally block,
                                    // so the database is stopped before the password reaches the
                                    // caller.
                                    return PersistenceUtil.getDBPasswordProvider().getPassword(resultSet.getString("PASSWORD"));
                                }
                                LOGGER.log(Level.SEVERE, "Password not available in DB.");
                            }
                        }
                    } finally {
                        MigrationUtil.stopDB(migrationConfig.getSrcDbAdapter(), dbHome, srcDbParams.getProperty("url"));
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
            // Reached when StartDBServer is off, when no row matched, or after any logged
            // exception.
            return "<DEFAULT_DB_PASSWORD>";
        }
        return null;
    }
}
