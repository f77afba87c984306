/*
 * Stand-in for the AdventNet/Mickey persistence framework's DBAdapter (vendor-private, not available here):
 * only the members that com.zoho.postgres calls.
 */
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface DBAdapter {

	void initialize(Properties dbProps) throws Exception;

	Properties getDBProps();

	String getDBType();

	boolean isBundledDB();

	DBInitializer getDBInitializer();

	SQLGenerator getSQLGenerator();

	/** Server, Port and DBName of a JDBC URL */
	Properties splitConnectionURL(String url);

	void startDB(String url, String userName, String password) throws Exception;

	void stopDB(String url, String userName, String password) throws Exception;

	void validateVersion(Connection connection) throws SQLException;

	void prepareDatabase(Connection connection) throws SQLException;
}
