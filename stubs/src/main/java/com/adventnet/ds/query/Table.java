/*
 * Stand-in for the AdventNet/Mickey query API's Table (vendor-private, not available here).
 */
package com.adventnet.ds.query;

public class Table {

	private final String tableName;

	private Table(String tableName) {
		this.tableName = tableName;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public String toSQL() {
		return "\"" + tableName + "\"";
	}
}
