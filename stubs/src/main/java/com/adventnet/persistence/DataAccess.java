/*
 * Stand-in for the AdventNet/Mickey persistence framework's DataAccess (vendor-private, not available here):
 * it runs a delete on the product database that the postgres configuration of
 * server.home/conf/Persistence/persistence-configurations.xml names (url, username, password).
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQuery;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

public class DataAccess {

	public static int delete(DeleteQuery query) throws Exception {
		File conf = new File(System.getProperty("server.home"), "conf/Persistence/persistence-configurations.xml");
		Properties props = new ConfigurationParser(conf.getPath()).getConfigurationProps("postgres");
		try (Connection connection = DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password"));
				Statement statement = connection.createStatement()) {
			return statement.executeUpdate(query.toSQL());
		}
	}
}
