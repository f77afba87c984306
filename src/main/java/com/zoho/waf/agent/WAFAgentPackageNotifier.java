/*
 * Compares the agent packages cached locally (the WAF milestone and the CA certs) with the agent's
 * current ones and posts any that changed or are missing to the WAF server. send calls
 * collectDiscoveredPackages, which fills two fields: the packages to send, and the full list to
 * cache. When that list is non-empty, send posts it and then rewrites the local cache. A package
 * is compared only when its discovery flag is enabled.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class WAFAgentPackageNotifier extends WAFAgentServerPostCall
{

  private static final Logger LOGGER = Logger.getLogger(WAFAgentPackageNotifier.class.getName());

  private final WAFLocalCacheStore localCacheStore;

  /**
   * The full package list written back after a successful call: each stored entry, with changed
   * ones replaced by current data and missing enabled ones added.
   */
  private Collection<DataFormat> agentPackagesToBeCached;

  /**
   * Only the changed or newly found packages; sent as a JSON string in the agentPackage body
   * parameter.
   */
  private JSONArray agentPackagesToBeSend;

  public WAFAgentPackageNotifier(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore) throws WAFAgentException
  {
    super(agentProxy, "/waf/agent/package");
    this.localCacheStore = localCacheStore;
  }

  private void collectDiscoveredPackages() throws WAFAgentException
  {
    Collection<DataFormat> storedAgentPackagesData;
    try
    {
      storedAgentPackagesData = localCacheStore.getStoredAgentPackages();
    }
    catch (GeneralException e)
    {
      // A cache read failure aborts send before any server call.
      LOGGER.log(Level.SEVERE, "WAF Agent packages local cache read failed. Exception: {0}", e.getMessage());
      throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_PACKAGES_CACHE_READ_FAILED, e);
    }
    final WAFAgentPackageRegistry agentPackageRegistry = getAgentProxy().getAgentPackageRegistry();
    // With both discovery flags off, neither field is rebuilt and each keeps its earlier value,
    // which is null before the first rebuild.
    if (getAgentProxy().isPackageWAFMilestoneDiscoveryEnabled() || getAgentProxy().isPackageCACertsDiscoveryEnabled())
    {
      agentPackagesToBeCached = new ArrayList<>();
      agentPackagesToBeSend = new JSONArray();
      if (storedAgentPackagesData != null)
      {
        boolean milestoneFound = false;
        boolean caCertsFound = false;
        for (DataFormat agentPackageData : storedAgentPackagesData)
        {
          final String name = agentPackageData.getString("NAME");
          // A single entry with a null name aborts the whole collection, and nothing is sent or
          // cached.
          if (name == null)
          {
            LOGGER.log(Level.WARNING, "WAF Agent package with invalid name {0}.", new Object[] {
                name
            });
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_PACKAGES_INITIALISATION_FAILED);
          }
          else
          {
            if (getAgentProxy().isPackageWAFMilestoneDiscoveryEnabled() && name.equals("WAFMilestone"))
            {
              milestoneFound = true;
              final WAFAgentMilestone storedWAFAgentMilestone = new WAFAgentMilestone(agentPackageData);
              final WAFAgentMilestone wafAgentMilestone = getAgentProxy().getWAFAgentMilestone();
              // When the stored milestone differs from the current one, the current one is sent
              // and cached in its place, and continue stops the stored copy from also being
              // cached; an equal one falls through and is cached as stored.
              if (!storedWAFAgentMilestone.equals(wafAgentMilestone))
              {
                final DataFormat agentMilestoneData = wafAgentMilestone.getData(FormatFactory.JSON);
                agentPackagesToBeSend.put(agentMilestoneData.getOriginal());
                agentPackagesToBeCached.add(agentMilestoneData);
                continue;
              }
            }
            if (getAgentProxy().isPackageCACertsDiscoveryEnabled() && name.equals("CACerts"))
            {
              caCertsFound = true;
              final WAFAgentCACerts storedAgentCACerts = new WAFAgentCACerts(agentPackageData);
              // The registry entry under "CACerts" is cast to WAFAgentCACerts, so it must be of
              // that type.
              final WAFAgentCACerts agentCACerts = (WAFAgentCACerts) agentPackageRegistry.getPackage("CACerts");
              if (!storedAgentCACerts.equals(agentCACerts))
              {
                final DataFormat caCertsData = agentCACerts.getData(FormatFactory.JSON);
                agentPackagesToBeSend.put(caCertsData.getOriginal());
                agentPackagesToBeCached.add(caCertsData);
                continue;
              }
            }
            // Entries that are unchanged, have other names or have discovery disabled are cached
            // exactly as stored.
            agentPackagesToBeCached.add(agentPackageData);
          }
        }
        // An enabled package absent from the store is treated as new and sent.
        if (getAgentProxy().isPackageWAFMilestoneDiscoveryEnabled() && !milestoneFound)
        {
          final DataFormat agentMilestoneData = getAgentProxy().getWAFAgentMilestone().getData(FormatFactory.JSON);
          agentPackagesToBeSend.put(agentMilestoneData.getOriginal());
          agentPackagesToBeCached.add(agentMilestoneData);
        }
        if (getAgentProxy().isPackageCACertsDiscoveryEnabled() && !caCertsFound)
        {
          final DataFormat caCertsData = agentPackageRegistry.getPackage("CACerts").getData(FormatFactory.JSON);
          agentPackagesToBeSend.put(caCertsData.getOriginal());
          agentPackagesToBeCached.add(caCertsData);
        }

      }
      else
      {
        LOGGER.log(Level.WARNING, "WAF Agent packages details not found in local store. Agent Id: {0}",
            new Object[] {
                getAgentProxy().getWAFAgent().getAgentId()
            });
        if (getAgentProxy().isPackageWAFMilestoneDiscoveryEnabled())
        {
          final WAFPackage wafMilestone = getAgentProxy().getWAFAgentMilestone();
          final DataFormat agentMilestoneData = wafMilestone.getData(FormatFactory.JSON);
          agentPackagesToBeSend.put(agentMilestoneData.getOriginal());
          agentPackagesToBeCached.add(wafMilestone.getData(FormatFactory.JSON));
        }
        if (getAgentProxy().isPackageCACertsDiscoveryEnabled())
        {
          final WAFPackage agentCACerts = agentPackageRegistry.getPackage("CACerts");
          final DataFormat caCertsData = agentCACerts.getData(FormatFactory.JSON);
          agentPackagesToBeSend.put(caCertsData.getOriginal());
          agentPackagesToBeCached.add(caCertsData);
        }
      }
    }
  }

  private void initBodyParams()
  {
    addPortalIDToBodyParam();
    addAppIdToBodyParam();
    addBodyParam("agentId", getAgentProxy().getWAFAgent().getAgentId());
    addBodyParam("agentPackage", agentPackagesToBeSend.toString());
  }

  /**
   * Exceptions reach the caller. The cache is rewritten only after doCall returns normally, so
   * after a failed call the same changes are detected and sent again.
   */
  public void send() throws WAFAgentServerCallException, WAFAgentException
  {
    collectDiscoveredPackages();
    if (agentPackagesToBeSend == null || agentPackagesToBeSend.isEmpty())
    {
      return;
    }
    initBodyParams();
    doCall();
    LOGGER.log(Level.INFO, "Changed agent packages details has been notified to WAF Server");
    localCacheStore.storeAgentPackagesLocalCache(agentPackagesToBeCached);
  }
}
