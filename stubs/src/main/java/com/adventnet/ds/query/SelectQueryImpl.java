/*
 * Stand-in for the AdventNet/Mickey query API's SelectQueryImpl (vendor-private, not available here).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectQueryImpl implements SelectQuery {

	private final Table table;
	private final List<Column> columns = new ArrayList<>();
	private Criteria criteria;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	@Override
	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public String toSQL() {
		String select = columns.isEmpty() ? "*" : columns.stream().map(Column::toSQL).collect(Collectors.joining(", "));
		return "SELECT " + select + " FROM " + table.toSQL() + (criteria == null ? "" : " WHERE " + criteria.toSQL());
	}
}
