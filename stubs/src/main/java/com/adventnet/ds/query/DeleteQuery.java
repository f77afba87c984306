/*
 * Stand-in for the AdventNet/Mickey query API's DeleteQuery (vendor-private, not available here).
 */
package com.adventnet.ds.query;

public interface DeleteQuery {

	void setCriteria(Criteria criteria);

	String toSQL();
}
