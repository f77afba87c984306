/*
 * Stand-in for the code-smell sniffer's TaintHolder (the vendor's IAST runtime, not available here): the taint flags
 * of tainted values. The runtime that carries flags along the data flow is not rebuilt; a flag is found for the very
 * value it was set for.
 */
package com.zoho.codesmellsniffer.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TaintHolder {

	public static final Map<Object, Object> TAINTFLAG_MAP = new ConcurrentHashMap<>();

	private TaintHolder() {
	}
}
