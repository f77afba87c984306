/*
 * Stand-in for the AdventNet/Mickey persistence metadata's ColumnDefinition (vendor-private, not available here).
 */
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

	public void setColumnName(String columnName) {
	}

	public void setTableName(String tableName) {
	}

	public void setDataType(String dataType) {
	}
}
