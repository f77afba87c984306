/*
 * Applies a batch of delta records to the agent and keeps the stored sync version in step.
 * updateData first clears the version in the local cache and hands each record to the
 * configuration listeners. In its finally block it writes the last version reached back through
 * the WAFDataSync that the proxy shares.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.listener.ConfigurationListenerManager;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WAFDeltaDataSync 
{
	private static final Logger LOGGER = Logger.getLogger(WAFDeltaDataSync.class.getName());
	
	private WAFLocalCacheStore localCacheStore;
	private WAFAgentProxy agentProxy;
	/**
	 * Starts at the proxy's stored version, so an empty or null batch writes that same value back.
	 */
	private long version;
	
	public WAFDeltaDataSync(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore)
	{
		this.localCacheStore = localCacheStore;
		this.agentProxy = agentProxy;
		version = agentProxy.getdataSync().getDataSyncedVersion();		
	}
	
	public void updateData(Collection<DataFormat> dataObj)
	{
		try 
		{
			if(dataObj != null && !dataObj.isEmpty())
			{
				// Stores the state with a null version before any record is applied; only the
				// finally step puts a number back.
				removeVersion();
				for(DataFormat data : dataObj)
				{
					JSONObject jsonObj = (JSONObject) data.getOriginal();
					long deltaVersion = jsonObj.getLong("version");
					
					if(!ConfigurationListenerManager.notifyData(jsonObj))
					{
						LOGGER.log(Level.SEVERE, "AGENT SKIPPED VERSION {0}.Data:{1}", new Object[] {deltaVersion, jsonObj});
					}
					// Advances even when the listeners return false, so records 5 and 6 leave
					// version 6 whether or not 5 was applied.
					version = deltaVersion;
				}
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Agent sync failed with error: {0}", e.toString());
		} 
		catch (Throwable t) 
		{
			LOGGER.log(Level.SEVERE, "Agent sync failed with exception: {0}", t.toString());
		} 
		finally
		{
			try 
			{
				// Runs after errors too, so a failure mid-batch stores the version of the last
				// record that completed this loop step.
				updateVersion(version);
			} 
			catch (WAFAgentException e) 
			{
				LOGGER.log(Level.SEVERE, "Agent sync failed with WAFAgentException: {0}", e.toString());
			}
		}
	}
	
	private void removeVersion() throws WAFAgentException
	{
		DataFormat dataSync = agentProxy.getdataSync().getData(FormatFactory.JSON);
		dataSync.put(WAFDataSync.DATA_SYNCED_VERSION, null);
		localCacheStore.storeDataSync(dataSync);
	}
	
	private void updateVersion(long version) throws WAFAgentException
	{
		agentProxy.getdataSync().setDataSyncedVersion(version);
		DataFormat dataSync = agentProxy.getdataSync().getData(FormatFactory.JSON);
		localCacheStore.storeDataSync(dataSync);
	}

}
