/*
 * Stand-in for the AdventNet/Mickey query API's SelectQuery (vendor-private, not available here).
 */
package com.adventnet.ds.query;

public interface SelectQuery {

	void addSelectColumn(Column column);

	void setCriteria(Criteria criteria);

	String toSQL();
}
