/*
 * Registers one timer per parser and outcome in the global Micrometer registry when the enum
 * loads, so callers just fetch a constant's timer to record durations.
 */
package com.zoho.waf.util.metrics;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

/**
 * Timers of the parsers that the agent monitors, in the global Micrometer registry.
 */
public enum MonitorMetrics
{
	USERAGENT_PRASER_SUCCESS("useragent_parser", "success"),
	USERAGENT_PRASER_FAILURE("useragent_parser", "failure"),
	GEO_IP_PRASER_SUCCESS("geo_ip_parser", "success"),
	GEO_IP_PRASER_FAILURE("geo_ip_parser", "failure");

	private final Timer timer;

	MonitorMetrics(String monitor, String status)
	{
		// All four timers share the name "waf.monitor", so only the monitor and status tags tell
		// them apart.
		this.timer = Timer.builder("waf.monitor").tag("monitor", monitor).tag("status", status).register(Metrics.globalRegistry);
	}

	public Timer getTimer()
	{
		return timer;
	}
}
