/*
 * Holds the agent's sync state, a synced version and an enable flag. The constructor reads them
 * from a DataFormat and getData writes them back under the same two keys, so a stored copy loads
 * again through the constructor.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class WAFDataSync
{
	static final String DATA_SYNCED_VERSION = "DATA_SYNCED_VERSION";
	static final String DATA_SYNC_ENABLE = "DATA_SYNC_ENABLE";
	
	/**
	 * Kept at -1 and false when the constructor gets a null format.
	 */
	private long dataSyncVersion = -1;
	private boolean dataSyncEnable = false;

	public WAFDataSync(DataFormat format)
	{
		if(format !=null)
		{
			dataSyncVersion = WAFCommonUtil.toLong(format.get(DATA_SYNCED_VERSION));
			dataSyncEnable = WAFCommonUtil.toBoolean(format.get(DATA_SYNC_ENABLE));
		}
	}

	public long getDataSyncedVersion()
	{
		return dataSyncVersion;
	}
	
	public boolean getDataSynceEnable()
	{
		return dataSyncEnable;
	}
	
	/**
	 * Package-private, so only this package can move the version forward.
	 */
	void setDataSyncedVersion(long agentSyncVersion)
	{
		this.dataSyncVersion=agentSyncVersion;
	}
	
	void setDataSyncEnable(boolean dataSyncEnable)
	{
		this.dataSyncEnable=dataSyncEnable;
	}
	
	public DataFormat getData(FormatFactory formatter)
	 {
		 DataFormat data = formatter.newInstance();
		 data.put(DATA_SYNC_ENABLE, dataSyncEnable);
		 data.put(DATA_SYNCED_VERSION, dataSyncVersion);
		 return data;
	 }
	
}
