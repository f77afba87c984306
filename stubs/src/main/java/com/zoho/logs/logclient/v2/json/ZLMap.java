/*
 * Stand-in for the Zoho Logs client's ZLMap (vendor log service, not available here): the fields of one log entry,
 * each a string, number, boolean, map or list.
 */
package com.zoho.logs.logclient.v2.json;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZLMap {

	private final Map<String, Object> fields = new LinkedHashMap<>();

	public void put(String key, String value) {
		fields.put(key, value);
	}

	public void put(String key, Boolean value) {
		fields.put(key, value);
	}

	public void put(String key, Integer value) {
		fields.put(key, value);
	}

	public void put(String key, Long value) {
		fields.put(key, value);
	}

	public void put(String key, Float value) {
		fields.put(key, value);
	}

	public void put(String key, Double value) {
		fields.put(key, value);
	}

	public void put(String key, ZLMap value) {
		fields.put(key, value);
	}

	public void put(String key, ZLList value) {
		fields.put(key, value);
	}

	public Object get(String key) {
		return fields.get(key);
	}

	public Map<String, Object> asMap() {
		return Collections.unmodifiableMap(fields);
	}

	@Override
	public String toString() {
		return fields.toString();
	}
}
