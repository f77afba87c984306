/*
 * Runs a recurring data sync task. Each run builds a WAFAppDataFetcher from the agent proxy and
 * fetches a JSON object. If that object has a "sync_data" entry, its children are wrapped as
 * DataFormat and passed to a WAFDeltaDataSync, which updates the local cache store. Server-call
 * and agent failures are logged and end that run.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.JSONDataFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DataSyncScheduler extends WAFAgentPeriodicScheduleTask
{
  private static final Logger LOGGER = Logger.getLogger(DataSyncScheduler.class.getName());

  private WAFAgentProxy agentProxy;
  private WAFLocalCacheStore localCacheStore;
  
  DataSyncScheduler(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore)
  {
    // The same value, 300000, is passed for both timing arguments.
    super("waf_data_syncer", 300000, 300000);
    this.agentProxy = agentProxy;
    this.localCacheStore = localCacheStore;
  }

  @Override
  protected void process()
  {
    LOGGER.log(Level.FINE, "DATA SYNC started");
    
    // A fresh fetcher and delta syncer are built on every run, so no fetch state carries over
    // between runs.
    WAFAppDataFetcher configurationFetcher = new WAFAppDataFetcher(this.agentProxy);
    try
    {
      JSONObject data = configurationFetcher.fetchData();
      WAFDeltaDataSync deltaSync = new WAFDeltaDataSync(agentProxy, localCacheStore);
      // A response without "sync_data" leaves the cache store untouched.
      if (data.has("sync_data"))
      {
        DataFormat fetchedData = new JSONDataFormat(data);
        deltaSync.updateData(fetchedData.getAllChildAsFormat("sync_data"));
      }
    }
    catch (WAFAgentServerCallException | WAFAgentException e)
    {
      LOGGER.log(Level.SEVERE, "DATA SYNC FAILED with exception: {0}", new Object[] {e.getMessage()});
    }
    LOGGER.log(Level.FINE, "DATA SYNC ended");
  }
}
