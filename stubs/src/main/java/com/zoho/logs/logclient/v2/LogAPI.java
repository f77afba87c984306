/*
 * Stand-in for the Zoho Logs client's LogAPI (vendor log service, not available here). The log service is not
 * reached: what is logged is kept in this JVM by log type, in order, where getLogs reads it back.
 */
package com.zoho.logs.logclient.v2;

import com.zoho.logs.logclient.v2.json.ZLMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogAPI {

	private static final Map<String, List<ZLMap>> LOGS = new ConcurrentHashMap<>();

	public static void log(String logType, ZLMap entry) {
		List<ZLMap> entries = LOGS.computeIfAbsent(logType, type -> new ArrayList<>());
		synchronized (entries) {
			entries.add(entry);
		}
	}

	/** The entries logged under the type so far */
	public static List<ZLMap> getLogs(String logType) {
		List<ZLMap> entries = LOGS.getOrDefault(logType, List.of());
		synchronized (entries) {
			return new ArrayList<>(entries);
		}
	}
}
