package com.zoho.postgres.migrate;

/**
 * Defines the section in pg_dump, pg_restore for migration. 
 */
public enum Section {
	/**
	 * ALL covers every section; the others match pg_dump's --section values.
	 */
	ALL,
	PRE_DATA,
	DATA,
	POST_DATA,
}
