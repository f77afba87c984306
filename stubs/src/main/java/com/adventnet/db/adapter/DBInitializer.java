/*
 * Stand-in for the AdventNet/Mickey persistence framework's DBInitializer (vendor-private, not available here).
 */
package com.adventnet.db.adapter;

public interface DBInitializer {

	/** The version of the database server, such as 15.20 */
	String getVersion() throws Exception;
}
