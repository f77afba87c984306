/*
 * Stand-in for the Zoho framework's OSCheckUtil (vendor-private, not available here).
 */
package com.zoho.framework.utils;

import java.util.Locale;

public class OSCheckUtil {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows");
	}
}
