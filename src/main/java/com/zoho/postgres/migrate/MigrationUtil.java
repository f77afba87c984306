package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.process.ProcessExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Helpers of the migration: versions, directories, pg_hba.conf, the product's initPgsql script and the
 * starting and stopping of a bundled server.
 */
public final class MigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());
    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)+");
    private static final String DEFAULT_AUTH_METHOD = "scram-sha-256";
    private static final String MASK = "*****";
    private static final String[] HBA_FIELDS = {"type", "database", "user", "address", "method"};

    private MigrationUtil() {
    }

    /** Changes the permission of the file, e.g. "755"; nothing on Windows. */
    public static void changePermissionOfFile(String path, String mode) throws IOException, InterruptedException {
        if (OSCheckUtil.isWindows()) {
            return;
        }
        Process process = new ProcessBuilder("chmod", mode, path).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("chmod " + mode + " " + path + " failed: " + output);
        }
    }

    /** The path quoted for cmd on Windows; ProcessBuilder passes Unix arguments as they are, so there it stays plain. */
    public static String encloseQuotes(String path) {
        return OSCheckUtil.isWindows() ? "\"" + path + "\"" : path;
    }

    /**
     * Runs the product's initPgsql script (serverHome/bin/initPgsql.sh or .bat) for the pgsql home. With a password
     * and an authentication method it initialises the data directory; with neither it only resets its permissions.
     */
    public static void executeInitPgsqlScript(String serverHome, String pgHomePath, String superUserPassword, String authAlgorithm) throws Exception {
        File script = Paths.get(serverHome, "bin", "initPgsql" + (OSCheckUtil.isWindows() ? ".bat" : ".sh")).toFile();
        List<String> command = new ArrayList<>();
        if (!OSCheckUtil.isWindows()) {
            command.add("sh");
        }
        command.add(script.getAbsolutePath());
        command.add(pgHomePath);
        if (superUserPassword != null) {
            command.add(superUserPassword);
            if (authAlgorithm != null) {
                command.add(authAlgorithm);
            }
        }
        ProcessExecutor.Builder builder = new ProcessExecutor.Builder(command).setExecuteLocation(serverHome);
        if (superUserPassword != null) {
            builder.setValuesToMask(Collections.singletonList(superUserPassword));
        }
        run(builder.build(), "initPgsql");
    }

    /** Runs the process, logs its output and fails when it exits with an error or reports one. */
    static void run(ProcessExecutor executor, String name) throws Exception {
        try (ProcessExecutor processExecutor = executor) {
            Process process = processExecutor.execute();
            AtomicBoolean errorFound = new AtomicBoolean(false);
            processExecutor.dump(Arrays.asList("error:", "fatal:"), Arrays.asList("already exists"), errorFound);
            if (!process.waitFor(2, TimeUnit.HOURS)) {
                throw new MigrationFailureException(name + " did not end in time");
            }
            // let the stream writers read the last lines before the flag is checked
            Thread.sleep(200);
            if (process.exitValue() != 0 || errorFound.get()) {
                throw new MigrationFailureException(name + " failed with exit code " + process.exitValue());
            }
        }
    }

    /** The records of pgHome/data/pg_hba.conf, one Properties (type, database, user, address, method) each; empty when there is no file. */
    public static List<Properties> getExistingConfFileRecords(File pgHome) {
        Path hbaConf = Paths.get(pgHome.getAbsolutePath(), "data", "pg_hba.conf");
        List<Properties> records = new ArrayList<>();
        if (!Files.exists(hbaConf)) {
            return records;
        }
        try {
            for (String line : Files.readAllLines(hbaConf)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\s+");
                Properties record = new Properties();
                int field = 0;
                for (String name : HBA_FIELDS) {
                    // a local record has no address
                    if ("address".equals(name) && "local".equals(fields[0])) {
                        continue;
                    }
                    if (field < fields.length) {
                        record.setProperty(name, fields[field++]);
                    }
                }
                records.add(record);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "pg_hba.conf could not be read: " + hbaConf, e);
        }
        return records;
    }

    /** The authentication method of the first host record, else of the first record, else scram-sha-256; never null. */
    public static String getAlgorithm(List<Properties> hbaRecords) {
        return hbaRecords.stream().filter(record -> "host".equals(record.getProperty("type"))).findFirst()
                .map(Collections::singletonList).orElse(hbaRecords).stream()
                .map(record -> record.getProperty("method")).filter(method -> method != null).findFirst().orElse(DEFAULT_AUTH_METHOD);
    }

    /** The version of pgHome/bin/postgres, such as 15.20; empty when the binary is missing or says none. */
    public static String getPostgresVersion(String pgHome) throws Exception {
        File postgres = Paths.get(pgHome, "bin", OSCheckUtil.isWindows() ? "postgres.exe" : "postgres").toFile();
        if (!postgres.exists()) {
            LOGGER.log(Level.WARNING, "PostgreSQL binary not found: {0}", postgres);
            return "";
        }
        Process process = new ProcessBuilder(postgres.getAbsolutePath(), "--version").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        Matcher matcher = VERSION_PATTERN.matcher(output);
        return matcher.find() ? matcher.group() : "";
    }

    /** How the new version stands to the old one: INVALID when the old is unknown, else LOWER, SAME, MAJOR or MINOR. */
    public static PGVersion.DiffType getVersionDiffTypeForUpgrade(PGVersion newVersion, PGVersion oldVersion) {
        if (oldVersion.version() == null || newVersion.version() == null) {
            return PGVersion.DiffType.INVALID;
        }
        int compared = compare(newVersion, oldVersion);
        if (compared < 0) {
            return PGVersion.DiffType.LOWER;
        }
        if (compared == 0) {
            return PGVersion.DiffType.SAME;
        }
        return newVersion.getFversion().equals(oldVersion.getFversion()) ? PGVersion.DiffType.MINOR : PGVersion.DiffType.MAJOR;
    }

    /** The mirror of the upgrade: LOWER when the backup is higher than the current version. */
    public static PGVersion.DiffType getVersionDiffTypeForDowngrade(PGVersion backupVersion, PGVersion currentVersion) {
        return getVersionDiffTypeForUpgrade(currentVersion, backupVersion);
    }

    private static int compare(PGVersion a, PGVersion b) {
        int compared = Float.compare(a.getFversion(), b.getFversion());
        if (compared == 0) {
            compared = Integer.compare(a.getMinor(), b.getMinor());
        }
        return compared == 0 ? Integer.compare(a.getMaintenance(), b.getMaintenance()) : compared;
    }

    /** A copy in which the values of password keys are masked; null for null. */
    public static Properties maskSensitiveProperties(Properties properties) {
        if (properties == null) {
            return null;
        }
        Properties masked = new Properties();
        properties.forEach((key, value) -> masked.put(key,
                String.valueOf(key).toLowerCase(Locale.ENGLISH).contains("pass") ? MASK : value));
        return masked;
    }

    /** Moves the directory, retrying while it is locked; across file systems it is copied and deleted. */
    public static boolean moveDirectoryWithRetry(File source, File destination, int retries) {
        for (int attempt = 0; attempt <= retries; attempt++) {
            try {
                if (destination.getParentFile() != null) {
                    Files.createDirectories(destination.getParentFile().toPath());
                }
                FileUtils.moveDirectory(source, destination);
                return true;
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Moving {0} to {1} failed, attempt {2}: {3}", new Object[]{source, destination, attempt + 1, e.getMessage()});
                if (attempt < retries) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /** Starts the server of the pgsql home on the port of the url. */
    public static void startDB(DBAdapter adapter, String pgHome, String url) throws Exception {
        withDBHome(adapter, pgHome, () -> adapter.startDB(url, null, null));
    }

    /** Stops the server of the pgsql home. */
    public static void stopDB(DBAdapter adapter, String pgHome, String url) throws Exception {
        withDBHome(adapter, pgHome, () -> adapter.stopDB(url, null, null));
    }

    private interface DBAction {
        void run() throws Exception;
    }

    private static void withDBHome(DBAdapter adapter, String pgHome, DBAction action) throws Exception {
        Properties original = adapter.getDBProps();
        Properties props = new Properties();
        if (original != null) {
            props.putAll(original);
        }
        props.setProperty("db.home", pgHome);
        adapter.initialize(props);
        try {
            action.run();
        } finally {
            adapter.initialize(original == null ? new Properties() : original);
        }
    }

    /** Checks that the superuser password of the db params opens the server. */
    public static void validateAndChangePassword(Properties dbParams, MigrationConfig migrationConfig) throws Exception {
        String url = dbParams.getProperty("url");
        try (Connection connection = DriverManager.getConnection(url, "postgres", dbParams.getProperty("superuser_pass"))) {
            LOGGER.log(Level.INFO, "Superuser password is valid for {0}", url);
        } catch (SQLException e) {
            throw new MigrationFailureException("Superuser password does not open the reused data directory", e);
        }
    }
}
