/*
 * Stand-in for the AdventNet/Mickey persistence framework's PostgresConfUtil (vendor-private, not available here).
 */
package com.adventnet.db.adapter.postgres;

import java.io.File;

public class PostgresConfUtil {

	/** The "Database system identifier" that pg_controldata prints for the data directory, or null. */
	public static String getSystemIdentifier(File pgHome) {
		try {
			Process process = new ProcessBuilder(new File(pgHome, "bin/pg_controldata").getPath(), new File(pgHome, "data").getPath()).redirectErrorStream(true).start();
			for (String line : new String(process.getInputStream().readAllBytes()).split("\n")) {
				if (line.startsWith("Database system identifier:")) {
					return line.substring(line.indexOf(':') + 1).trim();
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
