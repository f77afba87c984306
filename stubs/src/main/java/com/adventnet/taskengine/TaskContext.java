/*
 * Stand-in for the AdventNet/Mickey task engine's TaskContext (vendor-private, not available here): what the
 * engine hands a task it runs, its ids and its input rows.
 */
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;

public class TaskContext {

	private final Long taskID;
	private final Long scheduleID;
	private final List<Row> taskInputs;

	public TaskContext(Long taskID, Long scheduleID, List<Row> taskInputs) {
		this.taskID = taskID;
		this.scheduleID = scheduleID;
		this.taskInputs = taskInputs;
	}

	public Iterator<Row> getDefaultTaskInputs() {
		return taskInputs.iterator();
	}

	public List<Row> getTaskInputDO() {
		return taskInputs;
	}

	public Long getTaskID() {
		return taskID;
	}

	public Long getScheduleID() {
		return scheduleID;
	}
}
