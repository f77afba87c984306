/*
 * Stand-in for the AdventNet/Mickey persistence framework's PersistenceInitializer (vendor-private, not available
 * here): only PostgreSQL adapters.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;

import java.util.Properties;

public class PersistenceInitializer {

	public static DBAdapter createDBAdapter(Properties dbProps) {
		String driver = dbProps.getProperty("drivername", "org.postgresql.Driver");
		if (!"org.postgresql.Driver".equals(driver)) {
			throw new IllegalArgumentException("Only PostgreSQL is supported: " + driver);
		}
		return new PostgresDBAdapter();
	}
}
