/*
 * Stand-in for the AdventNet/Mickey query API's DeleteQueryImpl (vendor-private, not available here).
 */
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {

	private final Table table;
	private Criteria criteria;

	public DeleteQueryImpl(String tableName) {
		this.table = Table.getTable(tableName);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public String toSQL() {
		return "DELETE FROM " + table.toSQL() + (criteria == null ? "" : " WHERE " + criteria.toSQL());
	}
}
