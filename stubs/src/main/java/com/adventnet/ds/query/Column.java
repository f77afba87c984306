/*
 * Stand-in for the AdventNet/Mickey query API's Column (vendor-private, not available here): a table column.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

public class Column {

	private final String tableName;
	private final String columnName;

	public Column(String tableName, String columnName) {
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	public void setDataType(String dataType) {
	}

	public void setDefinition(ColumnDefinition definition) {
	}

	public String toSQL() {
		return "\"" + tableName + "\".\"" + columnName + "\"";
	}
}
