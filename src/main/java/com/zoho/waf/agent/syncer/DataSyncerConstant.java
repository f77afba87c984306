/*
 * Holds four string constants so that code reading or writing synced data uses one spelling for
 * each key.
 */
package com.zoho.waf.agent.syncer;

public class DataSyncerConstant {

    public static final String DATA = "data";
    public static final String SYNC_DATA = "sync_data";
    public static final String FULL_DATA = "full_data";
    public static final String VERSION = "version";
}
