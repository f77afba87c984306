/*
 * Names a database table that the app accessed. It round-trips through data under TABLE_NAME,
 * tagged with the DB type, and two instances are equal when their table names match, null
 * included.
 */
package com.zoho.waf.agent.resource;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Objects;

/**
 * A database table that the app read or wrote.
 */
public class DBResource extends AppResource {

	private static final String TABLE_NAME = "TABLE_NAME";

	private final String tableName;

	public DBResource(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Reached from AppResource.getInstance for DB-typed data.
	 */
	DBResource(DataFormat data) {
		this(data.getString(TABLE_NAME));
	}

	public String getTableName() {
		return tableName;
	}

	@Override
	public RESOURCE_TYPE getResourceType() {
		return RESOURCE_TYPE.DB;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(TABLE_NAME, tableName);
		return data;
	}

	@Override
	public boolean equals(Object o) {
		// The comparison is exact, so names that differ only in case count as different resources.
		return o instanceof DBResource && Objects.equals(tableName, ((DBResource) o).tableName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(tableName);
	}
}
