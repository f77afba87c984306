/*
 * Measures elapsed time from creation; startInstance is the only way to get one.
 */
package com.zoho.waf.util;

public final class ExecutionTimer
{
	private final long startTime = System.nanoTime();

	private ExecutionTimer()
	{
	}

	public static ExecutionTimer startInstance()
	{
		return new ExecutionTimer();
	}

	/** Milliseconds since the timer started. */
	public long getExecutionTime()
	{
		// Integer division truncates, so 1,999,999 ns reports 1 ms.
		return (System.nanoTime() - startTime) / 1_000_000;
	}
}
