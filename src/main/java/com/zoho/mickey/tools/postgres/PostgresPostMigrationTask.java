/*
 * Deletes an old Postgres directory named by a task input, then removes this task's own
 * TaskEngine_Task and Schedule rows. Inputs are scanned for a key starting with PGPATH. If none is
 * found, or its value is empty, it logs and returns with nothing deleted. Any exception is
 * rethrown as TaskExecutionException.
 */
package com.zoho.mickey.tools.postgres;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.nio.file.Paths;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresPostMigrationTask implements Task {
	private static final String PG_PATH_VARIABLE = "PGPATH";
	private static final Logger LOGGER = Logger.getLogger(PostgresPostMigrationTask.class.getName());
	public static final String POST_MIGRATION_TASK = "PostgresPostMigrationTask";

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		String PGPATH = null;
		try {
			Iterator iterator = taskContext.getDefaultTaskInputs();
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				// Key and value are read by column position. Each row whose key starts with PGPATH
				// overwrites the earlier one, so the last match wins.
				String key = (String)row.get(2);
				String value = (String)row.get(4);
				if(key.startsWith(PG_PATH_VARIABLE)) {
					PGPATH = value;
				}
			}
			// On this early return the task and schedule rows stay in place.
			if(PGPATH == null || PGPATH.isEmpty()) {
				LOGGER.log(Level.INFO, "PGPATH variable is not set in task input. So, not deleting old postgres directory");
				return;
			}
			LOGGER.log(Level.INFO, "Going to delete old postgres directory exists in path :: {0}", PGPATH);
			FileHandler fileHandler = new NIOHandler();
			// The directory is deleted before any rows. If this throws, both rows are kept.
			fileHandler.delete(Paths.get(PGPATH));
			LOGGER.log(Level.INFO, "Deleted old postgres directory exists in path :: {0}", PGPATH);
			LOGGER.log(Level.INFO, "Going to delete the task from task engine");
			taskContext.getTaskInputDO();
			DeleteQuery deleteQuery = new DeleteQueryImpl("TaskEngine_Task");
			// The criterion matches only this task's own ID.
			deleteQuery.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskContext.getTaskID(), 0, false));
			DataAccess.delete(deleteQuery);

			deleteQuery = new DeleteQueryImpl("Schedule");
			// The schedule row is matched by this context's schedule ID.
			deleteQuery.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), taskContext.getScheduleID(), 0, false));
			DataAccess.delete(deleteQuery);

		} catch (Exception e) {
			throw new TaskExecutionException("Exception while executing PostgresPostMigrationTask", e);
		}
	}

	/**
	 * Stopping has no effect.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {}
}
