/*
 * Stand-in for the AdventNet/Mickey persistence framework's PersistenceUtil (vendor-private, not available here).
 * Its password provider stores passwords in plain text, so it hands a password back as it is; the placeholder
 * <DEFAULT_DB_PASSWORD> stands for the superuser_pass of the postgres configuration in
 * server.home/conf/Persistence/persistence-configurations.xml.
 */
package com.adventnet.persistence;

import java.io.File;
import java.util.Properties;

public class PersistenceUtil {

	public interface DBPasswordProvider {
		String getPassword(String storedPassword) throws Exception;
	}

	private static final String DEFAULT_DB_PASSWORD = "<DEFAULT_DB_PASSWORD>";

	public static DBPasswordProvider getDBPasswordProvider() {
		return getDBPasswordProvider("postgres");
	}

	public static DBPasswordProvider getDBPasswordProvider(String dbType) {
		return storedPassword -> {
			if (!DEFAULT_DB_PASSWORD.equals(storedPassword)) {
				return storedPassword;
			}
			File conf = new File(System.getProperty("server.home"), "conf/Persistence/persistence-configurations.xml");
			Properties props = conf.exists() ? new ConfigurationParser(conf.getPath()).getConfigurationProps(dbType) : null;
			return props == null ? storedPassword : props.getProperty("superuser_pass", storedPassword);
		};
	}
}
