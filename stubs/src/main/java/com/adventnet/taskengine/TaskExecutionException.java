/*
 * Stand-in for the AdventNet/Mickey task engine's TaskExecutionException (vendor-private, not available here).
 */
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

	public TaskExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
