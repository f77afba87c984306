/*
 * Stand-in for the AdventNet/Mickey persistence framework's SQLGenerator (vendor-private, not available here):
 * it writes the SQL of the framework's query objects.
 */
package com.adventnet.db.adapter;

import com.adventnet.ds.query.SelectQuery;

public interface SQLGenerator {

	String getSQLForSelect(SelectQuery query);
}
