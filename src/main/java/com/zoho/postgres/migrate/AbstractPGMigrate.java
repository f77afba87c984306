package com.zoho.postgres.migrate;

import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Shared configuration-copy helpers; subclasses still supply the PGMigrate operations themselves.
 */
public abstract class AbstractPGMigrate implements PGMigrate {

    private static final Logger LOGGER = Logger.getLogger(AbstractPGMigrate.class.getName());

    /**
     * Handles migration of pg_hba.conf.
     *
     * @param oldPgHome   The old PostgreSQL home directory.
     * @param newPgHome   The new PostgreSQL home directory.
     * @throws Exception If an error occurs during migration.
     */
    protected void handlePGHbaConfMigration(File oldPgHome, File newPgHome) throws Exception {
        // Copy pg_hba.conf only if it exists in the old home.
        File oldPGHbaConf = Paths.get(oldPgHome.getPath(), "data", "pg_hba.conf").toFile();
        if (oldPGHbaConf.exists()) {
            File pgHbaConf = Paths.get(newPgHome.getPath(), "data", "pg_hba.conf").toFile();
            FileUtils.copyFile(oldPGHbaConf, pgHbaConf);
            LOGGER.log(Level.INFO, "pg_hba.conf is copied from {0} to {1}", new Object[]{oldPGHbaConf.getAbsolutePath(), pgHbaConf.getAbsolutePath()});
        }
    }

    /**
     * Handles migration of extended configuration files.
     *
     * @param oldPgHome The old PostgreSQL home directory.
     * @param newPgHome  The new PostgreSQL home directory.
     * @param extFiles  Names of extended configuration files.
     * @throws Exception If an error occurs during migration.
     */
    protected void handleExtendedConfMigration(File oldPgHome, File newPgHome, Set<String> extFiles) throws Exception {
        // An empty set copies nothing. A missing file is only logged, so one absent extension file
        // does not stop the others being copied.
        for (String extFile : extFiles) {
            File oldPgExtConf = Paths.get(oldPgHome.getPath(), "ext_conf", extFile).toFile();
            if (oldPgExtConf.exists()) {
                File pgExtConf = Paths.get(newPgHome.getPath(), "ext_conf", extFile).toFile();
                FileUtils.copyFile(oldPgExtConf, pgExtConf);
                LOGGER.log(Level.INFO, "{0} conf file is copied from {1} to {2}", new Object[]{extFile, oldPgExtConf.getAbsolutePath(), pgExtConf.getAbsolutePath()});
            } else {
                LOGGER.log(Level.INFO, "{0} conf file not found in {1}. No handling done for copying extension file.", new Object[]{extFile, oldPgExtConf.getAbsolutePath()});
            }
        }
    }

    /**
     * Handles the migration of PostgreSQL configuration from older versions.
     *
     * @param newPgHome         The new PostgreSQL home directory.
     * @param migrationConfig   Migration configuration.
     * @throws IOException If an IO error occurs during migration.
     */
    protected void handlePGConfiguration(File newPgHome, MigrationConfig migrationConfig) throws IOException {

        final String oldConfig = "wal_keep_segments";
        final String newConfig = "wal_keep_size";
        // With no handler configured, each Configuration's new value is written as is; a handler
        // lets callers compute the written value instead.
        final Function<Configuration, String> configurationHandler = Objects.isNull(migrationConfig.getConfigurationHandler()) ? configuration -> configuration.getNewValue() : migrationConfig.getConfigurationHandler();
        // Every file in the new home's ext_conf directory except 00framework_ext.conf is rewritten
        // in place. Files.list throws if that directory is absent.
        try (Stream<Path> dirStream = Files.list(Paths.get(newPgHome.getPath(), "ext_conf"))) { //No I18N
            dirStream.filter(path -> !path.endsWith("00framework_ext.conf")) //No I18N
                    .forEach((path) -> {
                        List<String> data = new ArrayList<>();
                        try (Stream<String> stream = Files.lines(path)) {
                            stream.map(line -> {
                                // The first matching Configuration decides the line's fate, so
                                // list order matters when several keys match.
                                for (Configuration modifiedConfiguration : migrationConfig.getModifiedConfigurations()) {
            //Configuration to be removed.
                                    if (modifiedConfiguration.getOldKey() != null && modifiedConfiguration.getNewKey() == null) {
                                        if (line.contains(modifiedConfiguration.getOldKey())) {
                                            // A removed key leaves an empty line in place of the
                                            // old one, so the file keeps its line count.
                                            return "";
                                        }
            //Renaming old key with new key, with the new value mapped
                                    } else if (modifiedConfiguration.getOldKey() != null && modifiedConfiguration.getNewKey() != null) {
                                        if (line.contains(modifiedConfiguration.getOldKey())) {
                                            // The whole line is replaced by "newKey = value", so
                                            // any other text on it is not kept.
                                            return modifiedConfiguration.getNewKey() + " = " + configurationHandler.apply(modifiedConfiguration);
                                        }
                                    }
                                }
            //Defaulting old config to new config.
                                if (line.contains(oldConfig) && migrationConfig.getNewVersion().getMajor() > 12) {
                                    // Reached only when no Configuration rule matched the line and
                                    // the target major version is above 12; the fixed value 160 is
                                    // written.
                                    return newConfig + " = " + 160;
                                }
                                return line;
                            }).forEach(data::add);
                        } catch (IOException ex) {
                            // Wrapped unchecked because the forEach lambda cannot throw
                            // IOException; it propagates out of this method and leaves later files
                            // unprocessed.
                            throw new RuntimeException(ex);
                        }
            //Putting the newly added ext conf which doesn't have any old key mapped with.
                        for (Configuration configuration : migrationConfig.getModifiedConfigurations()) {
                            // Configurations without an old key are additions, appended to every
                            // visited file except aaframework_ext.conf and zzframework_ext.conf;
                            // running this twice appends them again.
                            if (configuration.getOldKey() == null && (!path.getFileName().toString().equals("aaframework_ext.conf") && !path.getFileName().toString().equals("zzframework_ext.conf"))) {
                                data.add(configuration.getNewKey() + " = " + configuration.getNewValue());
                            }
                        }
                        // A file that was empty and gained nothing is left untouched rather than
                        // rewritten.
                        if (!data.isEmpty()) {
                            try {
                                Files.write(path, data);
                            } catch (IOException ex) {
                                throw new RuntimeException(ex);
                            }
                        }
                    });
        }
    }

}
