/*
 * Setting names for the learning storage mode and interval.
 */
package com.zoho.waf.old.rule;

public class ConfigurationConstants {

	public static final String LEARNING_STORAGE_MODE = "learning.storage.mode";
	public static final String LEARNING_STORAGE_INTERVAL = "learning.storage.interval";
	
	

}
