package com.zoho.mickey.tools.postgres;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.TaskContext;
import com.zoho.postgres.migrate.PostgresLayout;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The task deletes the old PostgreSQL folder named by PGPATH. It also removes its own task and
 * schedule rows. RETRY is listed before PGPATH to show that the order of the input rows does not
 * matter.
 */
class PostgresPostMigrationTaskTest
{
    @TempDir
    File work;

    @Test
    void oldFolderIsDeletedAndTheTaskUnscheduledWhateverTheInputOrder() throws Exception
    {
        PostgresLayout layout = PostgresLayout.create(work, PostgresLayout.SYSTEM_BIN, PostgresLayout.SYSTEM_BIN);
        File oldPgsql = new File(work, "backup/pgsql_old");
        Files.createDirectories(new File(oldPgsql, "data").toPath());
        layout.withServer(layout.dbHome, connection -> {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE \"TaskEngine_Task\" (\"TASK_ID\" bigint, \"TASK_NAME\" text)");
                // Row 8 belongs to another task and must survive the run.
                statement.execute("INSERT INTO \"TaskEngine_Task\" VALUES (7, 'PostgresPostMigrationTask'), (8, 'OtherTask')");
                statement.execute("CREATE TABLE \"Schedule\" (\"SCHEDULE_ID\" bigint)");
                statement.execute("INSERT INTO \"Schedule\" VALUES (9), (10)");
            }
            // as the task engine runs it: the input rows are (task id, variable name, type, value)
            TaskContext context = new TaskContext(7L, 9L, Arrays.asList(
                    new Row(7L, "RETRY", "java.lang.String", "false"),
                    new Row(7L, "PGPATH", "java.lang.String", oldPgsql.getAbsolutePath())));
            // The context carries task 7 and schedule 9. These are the rows expected to go.
            new PostgresPostMigrationTask().executeTask(context);

            assertFalse(oldPgsql.exists());
            try (Statement statement = connection.createStatement()) {
                // Only task 8 and schedule 10 remain. Exactly this task's row and this context's
                // schedule row were deleted.
                assertEquals("8", single(statement, "SELECT string_agg(\"TASK_ID\"::text, ',') FROM \"TaskEngine_Task\""));
                assertEquals("10", single(statement, "SELECT string_agg(\"SCHEDULE_ID\"::text, ',') FROM \"Schedule\""));
            }
        });
    }

    private static String single(Statement statement, String sql) throws Exception
    {
        try (ResultSet resultSet = statement.executeQuery(sql)) {
            resultSet.next();
            return resultSet.getString(1);
        }
    }
}
