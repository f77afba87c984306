package com.zoho.waf.dependencycheck;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application's jars (the class path's), each marked once its evidence has reached the WAF server.
 */
public class WAFAgentDependencyCollector {

	private static final Map<String, Boolean> DEPENDENCIES = new ConcurrentHashMap<>();

	static {
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			if (entry.endsWith(".jar") && new File(entry).isFile()) {
				DEPENDENCIES.put(new File(entry).getAbsolutePath(), Boolean.FALSE);
			}
		}
	}

	/** The jars by path, true for those already processed */
	public static Map<String, Boolean> getDependencyList() {
		return DEPENDENCIES;
	}

	public static void updateDependencyList(String jarPath) {
		DEPENDENCIES.put(jarPath, Boolean.TRUE);
	}
}
