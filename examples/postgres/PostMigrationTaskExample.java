import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.zoho.mickey.tools.postgres.PostgresPostMigrationTask;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

/**
 * Runs PostgresPostMigrationTask the way the task engine does after an upgrade: the task (id 1, schedule 1) has
 * the old pgsql folder as its PGPATH input; it deletes the folder and removes its own task and schedule rows.
 * Usage: java -cp target/classes:DEPENDENCIES examples/postgres/PostMigrationTaskExample.java WORKDIR
 */
public class PostMigrationTaskExample {

    public static void main(String[] args) throws Exception {
        File work = new File(args[0]);
        File serverHome = new File(work, "server");
        System.setProperty("server.home", serverHome.getAbsolutePath());
        Properties db = new ConfigurationParser(new File(serverHome, "conf/Persistence/persistence-configurations.xml").getPath()).getConfigurationProps("postgres");
        PostgresDBAdapter adapter = new PostgresDBAdapter();
        adapter.initialize(db);
        adapter.startDB(db.getProperty("url"), null, null);
        try {
            // what the product's task engine holds for the scheduled task
            try (Connection connection = DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
                 Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS \"TaskEngine_Task\" (\"TASK_ID\" bigint, \"TASK_NAME\" text)");
                statement.execute("CREATE TABLE IF NOT EXISTS \"Schedule\" (\"SCHEDULE_ID\" bigint)");
                statement.execute("INSERT INTO \"TaskEngine_Task\" VALUES (1, '" + PostgresPostMigrationTask.POST_MIGRATION_TASK + "')");
                statement.execute("INSERT INTO \"Schedule\" VALUES (1)");
            }
            String oldPgsql = new File(work, "backup/pgsql_old").getAbsolutePath();
            new PostgresPostMigrationTask().executeTask(new TaskContext(1L, 1L, Arrays.asList(new Row(1L, "PGPATH", "java.lang.String", oldPgsql))));
            System.out.println(oldPgsql + (new File(oldPgsql).exists() ? " is still there" : " is deleted") + "; the task and its schedule are removed");
        } finally {
            adapter.stopDB(db.getProperty("url"), null, null);
        }
    }
}
