/*
 * Stand-in for the AdventNet/Mickey persistence framework's PostgresDBAdapter (vendor-private, not available here).
 * It does the real work with the bundled PostgreSQL: pg_ctl starts and stops the server of the db home (the
 * db.home property, else the system property db.home, else server.home/pgsql) on the port of the URL, and
 * prepareDatabase creates the product's database and user. PostgreSQL refuses to run as root, so a JVM running
 * as root runs pg_ctl as the owner of the data directory (runuser).
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.DBInitializer;
import com.adventnet.db.adapter.SQLGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresDBAdapter implements DBAdapter {

	private static final Logger LOGGER = Logger.getLogger(PostgresDBAdapter.class.getName());
	private static final Pattern URL_PATTERN = Pattern.compile("jdbc:postgresql://([^:/?]+)(?::(\\d+))?/([^?]*)");

	private Properties dbProps = new Properties();

	@Override
	public void initialize(Properties dbProps) {
		this.dbProps = dbProps;
	}

	@Override
	public Properties getDBProps() {
		return dbProps;
	}

	@Override
	public String getDBType() {
		return "postgres";
	}

	@Override
	public boolean isBundledDB() {
		return true;
	}

	@Override
	public DBInitializer getDBInitializer() {
		return new DefaultPostgresDBInitializer(getDBHome());
	}

	@Override
	public SQLGenerator getSQLGenerator() {
		return query -> query.toSQL();
	}

	@Override
	public Properties splitConnectionURL(String url) {
		Properties props = new Properties();
		Matcher matcher = URL_PATTERN.matcher(url);
		if (matcher.find()) {
			props.setProperty("Server", matcher.group(1));
			props.setProperty("Port", matcher.group(2) == null ? "5432" : matcher.group(2));
			props.setProperty("DBName", matcher.group(3));
		}
		return props;
	}

	@Override
	public void startDB(String url, String userName, String password) throws Exception {
		File dbHome = getDBHome();
		File logFile = new File(dbHome, "data/server.log");
		pgCtl(dbHome, "-o", "-p " + splitConnectionURL(url).getProperty("Port") + " -c listen_addresses=localhost -k /tmp", "-l", logFile.getPath(), "start");
	}

	@Override
	public void stopDB(String url, String userName, String password) throws Exception {
		pgCtl(getDBHome(), "-m", "fast", "stop");
	}

	@Override
	public void validateVersion(Connection connection) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute("SELECT version()");
		}
	}

	/** Creates the user and the database of the dbProps' username, password and url, when they are missing. */
	@Override
	public void prepareDatabase(Connection connection) throws SQLException {
		String user = dbProps.getProperty("username");
		String dbName = splitConnectionURL(dbProps.getProperty("url")).getProperty("DBName");
		try (Statement statement = connection.createStatement()) {
			if (user != null && !"postgres".equals(user) && !statement.executeQuery("SELECT 1 FROM pg_roles WHERE rolname = '" + user + "'").next()) {
				statement.execute("CREATE ROLE \"" + user + "\" LOGIN PASSWORD '" + dbProps.getProperty("password", "").replace("'", "''") + "'");
			}
			if (dbName != null && !statement.executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + dbName + "'").next()) {
				statement.execute("CREATE DATABASE \"" + dbName + "\"" + (user == null ? "" : " OWNER \"" + user + "\""));
			}
		}
	}

	File getDBHome() {
		String dbHome = dbProps.getProperty("db.home", System.getProperty("db.home"));
		return dbHome != null ? new File(dbHome) : new File(System.getProperty("server.home"), "pgsql");
	}

	private static void pgCtl(File dbHome, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>();
		if ("root".equals(System.getProperty("user.name"))) {
			command.add("runuser");
			command.add("-u");
			command.add(owner(new File(dbHome, "data")));
			command.add("--");
		}
		command.add(new File(dbHome, "bin/pg_ctl").getPath());
		command.add("-D");
		command.add(new File(dbHome, "data").getPath());
		command.add("-w");
		command.add("-t");
		command.add("60");
		for (String arg : args) {
			command.add(arg);
		}
		LOGGER.log(Level.INFO, "Running {0}", command);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (!process.waitFor(90, TimeUnit.SECONDS) || process.exitValue() != 0) {
			throw new IOException("pg_ctl failed: " + output);
		}
		LOGGER.log(Level.INFO, output);
	}

	private static String owner(File file) throws IOException {
		return Files.getOwner(file.toPath()).getName();
	}
}
