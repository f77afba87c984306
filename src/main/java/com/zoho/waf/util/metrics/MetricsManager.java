/*
 * Ties the agent's meters to Micrometer's global registry, so they appear in every registry added
 * to it.
 */
package com.zoho.waf.util.metrics;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;

import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Registers the agent's meters with the global Micrometer registry.
 */
public final class MetricsManager
{
	private MetricsManager()
	{
	}

	public static Timer.Sample getTimerSample()
	{
		// The sample takes the global registry's clock; the caller must stop it against a Timer to
		// record anything.
		return Timer.start(Metrics.globalRegistry);
	}

	public static void monitor(ThreadPoolExecutor executor, String poolName)
	{
		// No extra tags are added beyond the pool name.
		new ExecutorServiceMetrics(executor, poolName, Collections.emptyList()).bindTo(Metrics.globalRegistry);
	}
}
