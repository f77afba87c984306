/*
 * Stand-in for the AdventNet/Mickey task engine's Task (vendor-private, not available here).
 */
package com.adventnet.taskengine;

public interface Task {

	void executeTask(TaskContext taskContext) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}
