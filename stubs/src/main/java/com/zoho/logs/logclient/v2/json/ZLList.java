/*
 * Stand-in for the Zoho Logs client's ZLList (vendor log service, not available here): a list field of a log entry,
 * whose items are all of one type.
 */
package com.zoho.logs.logclient.v2.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZLList {

	private final Class<?> itemType;
	private final List<Object> items = new ArrayList<>();

	public ZLList(Class<?> itemType) {
		this.itemType = itemType;
	}

	public void add(Object item) {
		if (!itemType.isInstance(item)) {
			throw new IllegalArgumentException("A list of " + itemType.getSimpleName() + " cannot hold " + item);
		}
		items.add(item);
	}

	public List<Object> asList() {
		return Collections.unmodifiableList(items);
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
