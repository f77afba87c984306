/*
 * Runs one PostgreSQL migration from the command line against a work directory that holds server,
 * backup and build.7z. It reads the product's postgres connection properties and builds a
 * MigrationConfig from them, with the backup and build paths, a notifier that prints each message,
 * and AnalyzePostMigration as a handler for the new database. It then adds the server home, the
 * pgsql home and an initialised source adapter. The migration runs as prepare, migrate and
 * cleanup, in that order, and the exit code is 0 only for SUCCESS.
 */
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.persistence.ConfigurationParser;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationResult;
import com.zoho.postgres.migrate.MigrationType;
import com.zoho.postgres.migrate.PostgreSQLMigration;
import com.zoho.postgres.migrate.handler.AnalyzePostMigration;

import java.io.File;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Runs PostgreSQLMigration the way a product's upgrade tool does, on the server home that layout.sh lays out.
 * Usage: java -cp target/classes:DEPENDENCIES examples/postgres/MigrationExample.java WORKDIR [UPGRADE|DOWNGRADE] [HANDLER_CLASS]
 */
public class MigrationExample {

    public static void main(String[] args) throws Exception {
        File work = new File(args[0]);
        // With no second argument this is UPGRADE; any other word must match a MigrationType
        // constant exactly, or valueOf throws IllegalArgumentException.
        MigrationType type = MigrationType.valueOf(args.length > 1 ? args[1] : "UPGRADE");
        File serverHome = new File(work, "server");
        System.setProperty("server.home", serverHome.getAbsolutePath());

        // the product's database, as its persistence configuration names it
        Properties srcDbParams = new ConfigurationParser(new File(serverHome, "conf/Persistence/persistence-configurations.xml").getPath()).getConfigurationProps("postgres");
        MigrationConfig.Builder builder = new MigrationConfig.Builder(srcDbParams)
                .setBackupLocation(new File(work, "backup").getAbsolutePath())
                .setBuildLocation(new File(work, "build.7z").getAbsolutePath())
                .setMigrationType(type)
                .setMigrationNotifier((status, messageType, message, messageArgs) -> System.out.println(messageType + " " + MessageFormat.format(message, messageArgs)))
                .addNewDBHandler(new AnalyzePostMigration());
        // A third argument names the migration handler class; without it the builder keeps its own
        // choice.
        if (args.length > 2) {
            builder.setMigrationHandler(args[2]);
        }
        MigrationConfig config = builder.build();
        config.setServerHome(serverHome.getAbsolutePath());
        config.setDbHome(new File(serverHome, "pgsql"));
        PostgresDBAdapter adapter = new PostgresDBAdapter();
        // The adapter is initialised from the same properties the config was built from, so both
        // describe one database.
        adapter.initialize(srcDbParams);
        config.setSrcDbAdapter(adapter);

        // If migrate throws, cleanup is skipped and main ends with the exception instead of an
        // exit code.
        PostgreSQLMigration migration = new PostgreSQLMigration(config);
        migration.prepare();
        MigrationResult result = migration.migrate();
        migration.cleanup();
        System.out.println("Migration result: " + result);
        System.exit(result == MigrationResult.SUCCESS ? 0 : 1);
    }
}
