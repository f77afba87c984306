/*
 * Keeps a WAF agent's configuration in step with a remote server and writes every change to a
 * local cache store. At start-up, preInitialize reads the cached agent record and data-sync state.
 * If they are missing or the base milestone differs, it fetches full data from the server, clears
 * the cache and switches to an in-memory store. postInitialize then copies that in-memory store
 * back into the cache, points both store references at the cache again, and applies any delta sync
 * entries fetched with it. After that, each add, update or remove override changes the live app or
 * portal model and then stores the whole affected collection through configStore, so the store
 * holds the full current set rather than a diff. The inherited fields configStore, app, portal and
 * agent are shared state for every mutator here.
 */
package com.zoho.waf.agent;

import static com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode.*;

import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.agent.store.WAFRemoteConfigInMemoryStore;
import com.zoho.waf.agent.store.WAFRemoteConfigStore;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.WAFAppAPIGet;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatUtil;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.format.JSONDataFormat;
import com.zoho.waf.util.function.CheckedBiConsumer;
import com.zoho.waf.util.function.TriCheckedFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;

/**
 * Superclass hooks are overridden to decide where configuration is read from during start-up, and
 * every mutation is overridden to persist the resulting collection after the in-memory model
 * changes.
 */
public class WAFRemoteConfigurationManager extends WAFConfigurationManager {

	private static final Logger LOGGER = Logger.getLogger(WAFRemoteConfigurationManager.class.getName());
	/**
	 * Fixed cache store for the manager's lifetime; isLocalCache compares configStore against this
	 * exact object, so replacing it would break that check.
	 */
	private final WAFLocalCacheStore localCacheStore;
	/**
	 * Store that instrumentation configs are read from. It starts as the cache, is replaced by the
	 * fetched in-memory store when a remote fetch succeeds, and postInitialize resets it to the
	 * cache.
	 */
	private WAFRemoteConfigStore remoteConfigStore;
	/**
	 * Delta entries from the "sync_data" children of the last server payload; stays null unless a
	 * remote fetch ran, and postInitialize applies it once start-up data is in place.
	 */
	private Collection<DataFormat> syncData;

	public WAFRemoteConfigurationManager(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore) throws WAFAgentException {
		super(agentProxy, localCacheStore);
		this.localCacheStore = localCacheStore;
		// Both references start at the cache, so if no remote fetch happens, reads come from the
		// cached files.
		this.remoteConfigStore = localCacheStore;
	}

	@Override
	protected boolean preInitialize() throws WAFAgentException {
		// The fetch runs only when the cached state is judged stale; a null result from
		// newRemoteConfigStore (no usable full_data) leaves the manager on the cache.
		if(needRemoteFetch()){
			WAFRemoteConfigStore remoteConfig = newRemoteConfigStore();
			if(remoteConfig != null) {
				this.remoteConfigStore=remoteConfig;
				// Pointing configStore away from the cache makes isLocalCache false, and
				// postInitialize uses that to decide whether to write the fetched data back to
				// disk.
				this.configStore = this.remoteConfigStore;
			}
		}
		return true;
	}

	/**
	 * Nulls the inherited portal, app and agent models so they are rebuilt from the new store
	 * instead of keeping objects built from the old cache, then wipes the cache itself.
	 */
	private void clearLocalCache() {
		this.portal = null;
		this.app = null;
		this.agent = null;
		this.localCacheStore.clearLocalCache();
	}

	/**
	 * Order matters here. Delta data is recorded first, so sync entries survive even when the
	 * payload has no full data and null is returned. The cache is cleared only after full data is
	 * confirmed present, so a partial payload never empties a working cache. The synced version is
	 * then set from full_data, which is -1 if that section has no readable version.
	 */
	private WAFRemoteConfigStore newRemoteConfigStore() throws WAFAgentException {
		try {
			WAFAppDataFetcher configurationFetcher = new WAFAppDataFetcher(agentProxy);
			DataFormat dataFromServer = new JSONDataFormat(configurationFetcher.fetchData());
			// cache the sync data;
			cacheDeltaData(dataFromServer);
			// getting the fulldata;
			DataFormat fullData = getFullData(dataFromServer);
			if(fullData == null){
				return null;
			}
			// Logged at SEVERE because the cache is dropped on every successful full fetch.
			LOGGER.log(Level.SEVERE, "Local cache deleted");
			this.clearLocalCache();
			long version = getVersion(dataFromServer);
			// Recording the version here replaces the -1 that needRemoteFetch set, so the next
			// start can trust the cache once postInitialize has stored this sync state.
			this.agentProxy.getdataSync().setDataSyncedVersion(version);
			return new WAFRemoteConfigInMemoryStore(fullData);

		} catch (GeneralException e) {
			// Any fetch or parse failure is wrapped as an initialisation failure, which stops
			// start-up instead of silently falling back to the cache.
			LOGGER.log(Level.SEVERE, "WAF configuration fetch failes with Exception: {0}", e.getMessage());
			throw new WAFAgentException(WAFAgentErrorCode.AGENT_INITIALISATION_FAILED, e);
		}
	}

	/**
	 * Reads full_data.version from the payload; for example {"full_data":{"version":42}} gives 42.
	 * A null payload or a missing full_data section gives -1, the same marker needRemoteFetch uses
	 * for "not synced".
	 */
	private long getVersion(DataFormat fetchedData) {
		if(fetchedData != null) {
			DataFormat fullData = fetchedData.getFirstChildAsFormat("full_data");
			if(fullData != null) {
				return WAFCommonUtil.toLong(fullData.get("version"));
			}
		}
		return -1L;
	}

	/**
	 * Replaces syncData with every "sync_data" child of the payload; a null payload leaves the
	 * previous value untouched.
	 */
	private void cacheDeltaData(DataFormat fetchedData) {
		if(fetchedData != null) {
			this.syncData = fetchedData.getAllChildAsFormat("sync_data");
		}
	}
	
	/**
	 * Two-level lookup, full_data then data; a gap at either level returns null, which makes
	 * newRemoteConfigStore keep the existing cache.
	 */
	private DataFormat getFullData(DataFormat fetchedData) throws GeneralException {
		if(fetchedData != null) {
			DataFormat fullData = fetchedData.getFirstChildAsFormat("full_data");
			if(fullData != null) {
				return fullData.getFirstChildAsFormat("data");
			}
		}
		return null;
	}

	@Override
	protected void postInitialize() throws WAFAgentException {
		if(isLocalCache()) {
			LOGGER.log(Level.INFO, "Configuration are successfully loaded from local cache store directory \"{0}\"", localCacheStore.getLocalCacheDir());
		} else {
			// The cast relies on preInitialize having set configStore to a
			// WAFRemoteConfigInMemoryStore; any other non-cache store would throw
			// ClassCastException here.
			WAFRemoteConfigInMemoryStore fetchRemoteConfigData = (WAFRemoteConfigInMemoryStore)configStore;
			fetchRemoteConfigData.storeToCache(localCacheStore);
			// configStore must be switched before the delta sync below and before any mutator
			// runs; otherwise those writes would go only to the in-memory store.
			configStore = localCacheStore;
			remoteConfigStore = localCacheStore;
			DataFormat dataSync = this.agentProxy.getdataSync().getData(FormatFactory.JSON);
			localCacheStore.storeDataSync(dataSync);
			LOGGER.log(Level.INFO, "Configuration are successfully loaded from remote config and cached local store directory \"{0}\"", localCacheStore.getLocalCacheDir());
		}
		// Delta entries are applied after the full data is in the cache, so they layer on top of
		// it; they are also applied on the cache path if syncData was somehow set.
		if(this.syncData != null) {
			WAFDeltaDataSync deltaSync = new WAFDeltaDataSync(agentProxy,localCacheStore);
			deltaSync.updateData(this.syncData);
			LOGGER.log(Level.INFO, "Sync data has been loaded");
		}
	}

	/**
	 * Loads the cached data-sync state into the proxy first, then forces its version to -1 when
	 * the agent record or the sync state is missing, or when the cached base milestone differs
	 * from the running agent. The result is true only when the version is -1 afterwards, which
	 * also covers a cached version that was already -1 with matching milestones.
	 */
	private boolean  needRemoteFetch() throws WAFAgentException{
		boolean needRemoteFetch = false;
		DataFormat agentData=localCacheStore.getAgent();
		DataFormat dataSync=localCacheStore.getDataSync();
		this.agentProxy.intDataSync(dataSync);
		if(agentData!=null && dataSync!=null){
			// Only the base milestone segment is compared, so builds that differ in other segments
			// still reuse the cache.
			String storedAgentBaseVersion = getBaseMilestone(agentData.getString("AGENT_VERSION"));
			String currentAgentVersion = getBaseMilestone(agentProxy.getWAFAgentMilestone().getVersion());
			// A null cached version counts as a mismatch; the current version is not null-checked
			// here, but a null on both sides would also fail because the stored side is checked
			// first.
			if(storedAgentBaseVersion == null || ! storedAgentBaseVersion.equals(currentAgentVersion)) {
				this.agentProxy.getdataSync().setDataSyncedVersion(-1);
				LOGGER.log(Level.SEVERE, "Invalid milestone . Cached agent version :{0},agent version : {1}. ", new Object[] { storedAgentBaseVersion, currentAgentVersion });
			}
		}
		else {
			this.agentProxy.getdataSync().setDataSyncedVersion(-1);
			LOGGER.log(Level.SEVERE, "Invalid agent data.");
		}
		if(this.agentProxy.getdataSync().getDataSyncedVersion()==-1){
			needRemoteFetch = true;
		}
		return needRemoteFetch;
	}
    /**
     * Returns the second segment of a version string. It splits on "_" when the string starts with
     * "M" and on a literal dot otherwise (the regex escape avoids splitting on every character).
     * Example: "M_12_3" gives "12", and "5.12.3" gives "12". A string with one segment, such as
     * "512", is returned unchanged, and null returns null.
     */
    private String getBaseMilestone(String agentVersion) {
        String splitChar = "\\.";
        if(agentVersion != null) {
            if(agentVersion.startsWith("M")){
                splitChar = "_";
            }
            String[] milestoneList = agentVersion.split(splitChar);
            if (milestoneList.length >= 2) {
                return milestoneList[1];
            }
        }
        return agentVersion;
    }

	@Override
	public boolean reInitialize() throws WAFAgentException {
		return true;
	}

	@Override
	protected WAFProtectionPolicy getDefaultProtectionPolicy() throws WAFAgentException {
		return null;
	}

	@Override
	protected void initAppConfigurations(Map<String, WAFConfiguration> appConfigurations) throws WAFAgentException{
		super.initAppConfigurations(appConfigurations);
		this.agentProxy.initAttackIndicatorList();
		storeDataSync();
	}

	/**
	 * Writes the data-sync state only when its enable flag differs from the proxy's current
	 * setting, so an unchanged flag causes no disk write on each initialisation.
	 */
	void storeDataSync() throws WAFAgentException{
		if(this.agentProxy.getdataSync().getDataSynceEnable()!=this.agentProxy.isDataSyncEnabled()) {
			this.agentProxy.getdataSync().setDataSyncEnable(this.agentProxy.isDataSyncEnabled());
			this.localCacheStore.storeDataSync(this.agentProxy.getdataSync().getData(FormatFactory.JSON));
		}
	}

	@Override
	protected Collection<WAFJavaInstrumentation> getInstrumentationConfigs() throws WAFAgentException {

		Collection<DataFormat> instrumentConfigurationsData = remoteConfigStore.getJavaInstrumentationConfig();
		if (WAFCommonUtil.isValid(instrumentConfigurationsData)) {
			Collection<WAFJavaInstrumentation> javaInstrumentationConfigs = new ArrayList<>();
			for (DataFormat instrumentConfigurationData : instrumentConfigurationsData) {
				WAFJavaInstrumentation  javaInstrumentation = new WAFJavaInstrumentation(instrumentConfigurationData);
				 javaInstrumentationConfigs.add(javaInstrumentation);
			}
			return javaInstrumentationConfigs;
		}
		return null;
	}
	

	@Override
	protected WAFAppAPIConfiguration getAppAPIConfiguration() throws WAFAgentException {
		// The server is queried for app APIs only when API discovery is on and start-up is running
		// from the cache. After a full remote fetch, the superclass's own lookup is used instead.
		// A null or empty server result also falls back to the superclass.
		if(agentProxy.isApiDiscoveryEnabled() && isLocalCache()) {
			try {
				Collection<DataFormat> appAPIConfigurationData = cacheAndGetAppAPIsFromServer();
				if(appAPIConfigurationData != null && !appAPIConfigurationData.isEmpty()) {
					return toAppAPIConfiguration(appAPIConfigurationData);
				}
			} catch (GeneralException e) {
				LOGGER.log(Level.SEVERE, "App API fetch and cache from the server failed.");
				// A server or conversion failure aborts app API setup instead of falling back to
				// cached APIs.
				throw new WAFAgentException(APP_API_INITIALIZATION_FAILED, e);
			}

		}
		return super.getAppAPIConfiguration();
	}

	/**
	 * Fetches the app API list and writes it to configStore before returning it. A null or empty
	 * array returns null without writing, so previously cached APIs stay in the store.
	 */
	private Collection<DataFormat> cacheAndGetAppAPIsFromServer() throws GeneralException {
		WAFAppAPIGet appAPIFetch = new WAFAppAPIGet(this.agentProxy);
		JSONArray appAPIConfigurationArray;
		try {
			appAPIConfigurationArray = appAPIFetch.getDataCollection();
		} catch (WAFAgentServerCallException e) {
			LOGGER.log(Level.SEVERE, "APP api initialization failed. Exception: {0}", e.getMessage());
			// Server-call failures are converted to the agent's own exception with the app API
			// error code before leaving this method.
			throw new WAFAgentException(APP_API_INITIALIZATION_FAILED, e);
		}
		Collection<DataFormat> appAPIConfigurationDatas = null;
		if(appAPIConfigurationArray != null && appAPIConfigurationArray.length() > 0) {
			appAPIConfigurationDatas = JSONUtil.toDataFormat(appAPIConfigurationArray);
			this.configStore.storeAppAPI(appAPIConfigurationDatas);
		}
		return appAPIConfigurationDatas;
	}


	@Override
	public void addAppConfiguration(
			WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> appConfiguration = getAppConfigurations();
		if(appConfiguration == null) {
			appConfiguration = new HashMap<>();
		}
		if(appConfiguration.containsKey(name)) {
			LOGGER.log(Level.SEVERE, "Cannot add app configuration as already exist. Configuration Name: {0}", name);
			throw new WAFAgentException(APP_CONFIGURATION_ADD_FAILED);
		}
		appConfiguration.put(name, configuration);
		putAppConfiguration(appConfiguration);
	}

	@Override
	public void updateAppConfiguration(
			WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> appConfiguration = getAppConfigurations();
		if(appConfiguration == null) {
			LOGGER.log(Level.SEVERE, "Cannot update app configuration as app configurations are not available. Configuration Name: {0}", name);
			throw new WAFAgentException(APP_CONFIGURATION_UPDATE_FAILED);
		}
		if(! appConfiguration.containsKey(name)) {
			LOGGER.log(Level.SEVERE, "Cannot update app configuration, as could not find app configuration to be update. Configuration Name: {0}", name);
			throw new WAFAgentException(APP_CONFIGURATION_UPDATE_FAILED);
		}
		appConfiguration.put(name, configuration);
		putAppConfiguration(appConfiguration);
	}

	@Override
	public void removeAppConfiguration(
			WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> appConfiguration = getAppConfigurations();
		if(appConfiguration == null) {
			LOGGER.log(Level.SEVERE, "Cannot remove app configuration as app configurations are not available. Configuration Name: {0}", name);
			throw new WAFAgentException(APP_CONFIGURATION_REMOVE_FAILED);
		}
		if(! appConfiguration.containsKey(name)) {
			LOGGER.log(Level.SEVERE, "Cannot remove app configuration, as could not find app configuration to be removed. Configuration Name: {0}", name);
			throw new WAFAgentException(APP_CONFIGURATION_REMOVE_FAILED);
		}
		appConfiguration.remove(name);
		putAppConfiguration(appConfiguration);
	}

	@Override
	public void addPortalConfiguration(
			WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> portalConfiguration = getPortalConfigurations();
		if(portalConfiguration == null) {
			portalConfiguration = new HashMap<>();
		}
		if(portalConfiguration.containsKey(name)) {
			LOGGER.log(Level.SEVERE, "Cannot add portal configuration as already exist. Configuration Name: {0}", name);
			throw new WAFAgentException(PORTAL_CONFIGURATION_ADD_FAILED);
		}
		portalConfiguration.put(name, configuration);
		putPortalConfiguration(portalConfiguration);
	}

	@Override
	public void updatePortalConfiguration(
			WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> portalConfiguration = getPortalConfigurations();
		if(portalConfiguration == null) {
			LOGGER.log(Level.SEVERE, "Cannot update portal configuration as portal configurations are not available. Configuration Name: {0}", name);
			throw new WAFAgentException(PORTAL_CONFIGURATION_UPDATE_FAILED);
		}
		if(! portalConfiguration.containsKey(name)) {
			LOGGER.log(Level.SEVERE, "Cannot update portal configuration, as could not find portal configuration to be update. Configuration Name: {0}", name);
			throw new WAFAgentException(PORTAL_CONFIGURATION_UPDATE_FAILED);
		}
		portalConfiguration.put(name, configuration);
		putPortalConfiguration(portalConfiguration);
	}

	@Override
	public void removePortalConfiguration(
			WAFConfiguration configuration) throws WAFAgentException {
		String name = configuration.getName();
		Map<String, WAFConfiguration> portalConfiguration = getPortalConfigurations();
		if(portalConfiguration == null) {
			LOGGER.log(Level.SEVERE, "Cannot remove portal configuration as portal configurations are not available. Configuration Name: {0}", name);
			throw new WAFAgentException(PORTAL_CONFIGURATION_REMOVE_FAILED);
		}
		if(! portalConfiguration.containsKey(name)) {
			LOGGER.log(Level.SEVERE, "Cannot remove portal configuration, as could not find portal configuration to be removed. Configuration Name: {0}", name);
			throw new WAFAgentException(PORTAL_CONFIGURATION_REMOVE_FAILED);
		}
		portalConfiguration.remove(name);
		putPortalConfiguration(portalConfiguration);
	}

	/**
	 * Updates the live app only when one exists, but always writes the full map to configStore, so
	 * the stored data changes even before an app model is built.
	 */
	private void putAppConfiguration(Map<String, WAFConfiguration> appConfiguration)
			throws WAFAgentException {
		if(this.app != null) {
			this.app.setConfiguration(appConfiguration);
		}
		this.configStore.storeAppConfiguration(DataFormatUtil.toDataCollection(appConfiguration,this.configStore.getFormatter()));
	}

	/**
	 * Portal counterpart of putAppConfiguration: the live portal is updated when present, and the
	 * full map is always stored.
	 */
	private void putPortalConfiguration(
			Map<String, WAFConfiguration> portalConfiguration)
					throws WAFAgentException {
		if(this.portal != null) {
			this.portal.setConfiguration(portalConfiguration);
		}
		this.configStore.storePortalConfiguration(DataFormatUtil.toDataCollection(portalConfiguration,this.configStore.getFormatter()));
	}

	@Override
	public void addAppRegex(WAFRegex appRegex) throws WAFAgentException {
		super.addAppRegex(appRegex);
		storeAppRegexes();
	}

	@Override
	public void updateAppRegex(WAFRegex appRegex) throws WAFAgentException {
		super.updateAppRegex(appRegex);
		storeAppRegexes();
	}

	@Override
	public void removeAppRegex(WAFRegex appRegex) throws WAFAgentException {
		super.removeAppRegex(appRegex);
		storeAppRegexes();
	}

	/**
	 * A null map is stored as an empty collection, so removing the last regex also clears it from
	 * the store.
	 */
	private void storeAppRegexes() throws WAFAgentException {
		Map<String, WAFRegex> appRegexes = this.app.getAppRegex();
		if(appRegexes == null) {
			appRegexes = new HashMap<>();
		}
		this.configStore.storeAppRegexes(DataFormatUtil.toDataCollection(appRegexes, this.configStore.getFormatter()));
	}

	@Override
	public void updateAppProtection(DataFormat data) throws WAFAgentException {
		super.updateAppProtection(data);
		AppProtection updatedAppProtection = this.app.getAppProtection();
		if(updatedAppProtection != null) {
			this.configStore.storeAppProtection(updatedAppProtection.getData(this.configStore.getFormatter()));
		}
	}

	@Override
	public void addAppDefaultReqHeader(
			WAFAppHttpAPIRequestHeader appRequestHeader)
					throws WAFAgentException {
		// Each default-header mutation lets the superclass edit the app first, then stores the
		// complete header map taken from this.app.
		super.addAppDefaultReqHeader(appRequestHeader);
		storeAppDefaultReqHeaders();
	}

	@Override
	public void updateAppDefaultReqHeader(
			WAFAppHttpAPIRequestHeader appRequestHeader)
					throws WAFAgentException {
		super.updateAppDefaultReqHeader(appRequestHeader);
		storeAppDefaultReqHeaders();
	}

	@Override
	public void removeAppDefaultReqHeader(
			WAFAppHttpAPIRequestHeader appRequestHeader)
					throws WAFAgentException {
		super.removeAppDefaultReqHeader(appRequestHeader);
		storeAppDefaultReqHeaders();
	}

	/**
	 * A null header map is stored as empty, so the stored set matches the app after the last
	 * header is removed.
	 */
	private void storeAppDefaultReqHeaders() throws WAFAgentException {
		Map<String, WAFAppHttpAPIRequestHeader> appDefaultRequestHeaders = this.app.getDefaultRequestHeaders();
		if(appDefaultRequestHeaders == null) {
			appDefaultRequestHeaders = new HashMap<>();
		}
		this.configStore.storeAppDefaultReqHeaders(DataFormatUtil.toDataCollection(appDefaultRequestHeaders, this.configStore.getFormatter()));
	}

	@Override
	public void addAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
		// Default-param mutations follow the same pattern: the superclass edits, then the full
		// param map is stored.
		super.addAppDefaultParam(appParam);
		storeAppDefaultParams();
	}

	@Override
	public void updateAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
		super.updateAppDefaultParam(appParam);
		storeAppDefaultParams();
	}

	@Override
	public void removeAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
		super.removeAppDefaultParam(appParam);
		storeAppDefaultParams();
	}

	/**
	 * A null param map is stored as an empty collection.
	 */
	private void storeAppDefaultParams() throws WAFAgentException {
		Map<String, WAFAppHttpAPIParam> appDefaultParams = this.app.getDefaultParams();
		if(appDefaultParams == null) {
			appDefaultParams = new HashMap<>();
		}
		this.configStore.storeAppDefaultParams(DataFormatUtil.toDataCollection(appDefaultParams, this.configStore.getFormatter()));
	}

	@Override
	public void addAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
		// Default-cookie mutations store the full cookie map read back from the app after the
		// superclass change.
		super.addAppDefaultCookie(appCookie);
		storeAppDefaultCookies();
	}

	@Override
	public void updateAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
		super.updateAppDefaultCookie(appCookie);
		storeAppDefaultCookies();
	}

	@Override
	public void removeAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
		super.removeAppDefaultCookie(appCookie);
		storeAppDefaultCookies();
	}

	/**
	 * A null cookie map is stored as an empty collection.
	 */
	private void storeAppDefaultCookies() throws WAFAgentException {
		Map<String, WAFAppHttpAPICookie> appDefaultCookies = this.app.getDefaultCookieMap();
		if(appDefaultCookies == null) {
			appDefaultCookies = new HashMap<>();
		}
		this.configStore.storeAppDefaultCookie(DataFormatUtil.toDataCollection(appDefaultCookies, this.configStore.getFormatter()));
	}

	@Override
	public void addAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
		// API protection rule mutations store the app's complete rule map after the superclass
		// change.
		super.addAppApiProtection(apiProtectionRuleData);
		storeAppAPIProtectionRules();
	}

	@Override
	public void updateAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
		super.updateAppApiProtection(apiProtectionRuleData);
		storeAppAPIProtectionRules();
	}

	@Override
	public void removeAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
		super.removeAppApiProtection(apiProtectionRuleData);
		storeAppAPIProtectionRules();
	}

	/**
	 * A null rule map is stored as an empty collection rather than skipped.
	 */
	private void storeAppAPIProtectionRules() throws WAFAgentException {
		Map<String, HttpAPIProtectionRule> apiProtectionRules = this.app.getAPIProtectionRules();
		if(apiProtectionRules == null) {
			apiProtectionRules = new HashMap<>();
		}
		this.configStore.storeAppAPIProtections(DataFormatUtil.toDataCollection(apiProtectionRules, this.configStore.getFormatter()));
	}

	@Override
	public void addAppAPI(WAFAppAPI api) throws WAFAgentException {
		// App API mutations rebuild and store the full API list from the app's configuration after
		// the superclass change.
		super.addAppAPI(api);
		storeAppAPIs();
	}

	@Override
	public void updateAppAPI(WAFAppAPI api) throws WAFAgentException {
		super.updateAppAPI(api);
		storeAppAPIs();
	}

	@Override
	public void removeAppAPI(WAFAppAPI api) throws WAFAgentException {
		super.removeAppAPI(api);
		storeAppAPIs();
	}

	/**
	 * Flattens the APIs of every protocol configuration into one list before storing. When the app
	 * has no API configuration, nothing is written, so the store keeps its previous list.
	 */
	private void storeAppAPIs() throws WAFAgentException {
		WAFAppAPIConfiguration appAPIConfiguration = this.app.getAppAPIConfiguration();
		if(appAPIConfiguration != null) {
			Collection<DataFormat> apiDataCollection = new ArrayList<>();
			for(WAFAppAPIConfiguration config : appAPIConfiguration.getProtocolConfiguration().values()) {
				config.getAPIs().stream().map(api -> api.getData(this.configStore.getFormatter())).forEach(apiDataCollection::add);
			}
			this.configStore.storeAppAPI(apiDataCollection);
		}
	}

	@Override
	public void addPolicy(WAFProtectionPolicy policy)
			throws WAFAgentException {
		Collection<WAFProtectionPolicy> policies = getPolicies();
		if(policies == null) {
			policies = new ArrayList<>();
		}
		else if (policies.stream().anyMatch(existingPolicy->existingPolicy.getPolicyAutoId() == policy.getPolicyAutoId())){
			LOGGER.log(Level.SEVERE, "Cannot add policy as already exist. Policy Auto ID: {0}", policy.getPolicyAutoId());
			throw new WAFAgentException(APP_POLICY_ADD_FAILED);
		}
		policies.add(policy);
		setPolicies(policies, app);
		this.configStore.storePolicy(DataFormatUtil.toDataCollection(policies, this.configStore.getFormatter()));
	}

	@Override
	public void updatePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
		Collection<WAFProtectionPolicy> updatedPolicies =new ArrayList<>();
		Collection<WAFProtectionPolicy> cachedPolicies =getPolicies();
		updatePolicy( cachedPolicies, updatedPolicies,APP_POLICY_UPDATE_FAILED,policy, (policies, cachedPolicy) -> {
				WAFProtectionPolicy.Builder updatedPolicyBuilder = new WAFProtectionPolicy.Builder(policy);
				try {
					if(cachedPolicy.getRules() != null) {
						updatedPolicyBuilder.rules(cachedPolicy.getRules());
					}
				} catch (com.zoho.waf.core.rule.RuleException e) {
					LOGGER.log(Level.SEVERE, "Policy Rule init failed. Policy Id: {0}, Exception: {1}", new Object[] {policy.getPolicyAutoId(),e.getMessage()});
					// A rule copy failure is reported with the rule-policy update code rather than
					// the plain policy update code.
					throw new WAFAgentException(APP_RULE_POLICY_UPDATE_FAILED,e);
				}
				policies.add(updatedPolicyBuilder.build());
		});

		setPolicies(updatedPolicies, this.app);
		this.configStore.storePolicy(DataFormatUtil.toDataCollection(updatedPolicies, this.configStore.getFormatter()));
	}

	@Override
	public void removePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
		Collection<WAFProtectionPolicy> updatedPolicies =new ArrayList<>();
		Collection<WAFProtectionPolicy> cachedPolicies =getPolicies();
		// The no-op consumer adds nothing for the matched policy, so it is dropped while all
		// others keep their order.
		updatePolicy( cachedPolicies, updatedPolicies,APP_POLICY_REMOVE_FAILED,policy, CheckedBiConsumer.NULL());
		setPolicies(updatedPolicies, this.app);
		this.configStore.storePolicy(DataFormatUtil.toDataCollection(updatedPolicies, this.configStore.getFormatter()));

	}

	/**
	 * Copies policies that come before the match into updatedPolicies, lets the consumer add the
	 * replacement (or nothing), then copies the rest, so order is preserved and only the first
	 * match is handled. Example: cached [A(1), B(2), C(3)] and id 2 with the no-op consumer give
	 * [A, C]. A null list or no match throws with the given error code, and updatedPolicies is
	 * never applied.
	 */
	private void updatePolicy(Collection<WAFProtectionPolicy> cachedPolicies,
			Collection<WAFProtectionPolicy> updatedPolicies, WAFAgentErrorCode AgentErrorcode,
			WAFProtectionPolicy policy,
			CheckedBiConsumer<Collection<WAFProtectionPolicy>, WAFProtectionPolicy,WAFAgentException> policyListUpdator) throws WAFAgentException {
		long policyAutoId = policy.getPolicyAutoId();
		if(cachedPolicies != null) {
			Iterator<WAFProtectionPolicy> cachedPoliciesIterator=cachedPolicies.iterator();
			while(cachedPoliciesIterator.hasNext()){
				WAFProtectionPolicy cachedPolicy = cachedPoliciesIterator.next();
				if(cachedPolicy.getPolicyAutoId() == policyAutoId) {
					policyListUpdator.accept(updatedPolicies,cachedPolicy);
					cachedPoliciesIterator.forEachRemaining(updatedPolicies::add);
					return;
				}
				updatedPolicies.add(cachedPolicy);
			}
			// The message uses placeholder {1}, so the second array element, the policy id, is
			// what gets logged.
			LOGGER.log(Level.SEVERE, "Policy not found. Policy Id: {1}", new Object[] {AgentErrorcode,policyAutoId});
			throw new WAFAgentException(AgentErrorcode);
		}
		else {
			LOGGER.log(Level.SEVERE, "No policies available. Policy Id: {1}", new Object[] {AgentErrorcode,policyAutoId});
			throw new WAFAgentException(AgentErrorcode);
		}
	}

	@Override
	public void addPolicyRule(DataFormat ruleData) throws WAFAgentException {
		policyRuleListReplace(APP_RULE_POLICY_ADD_FAILED,ruleData,(policyId,existingRuleList,rule)-> {
			if(existingRuleList == null) {
				return Arrays.asList(rule);
			}
			for(Rule existingRule : existingRuleList) {
				if(existingRule.getRuleAutoId() == rule.getRuleAutoId()) {
					LOGGER.log(Level.SEVERE, "Rule already found in Policy. Data: {0}, Policy Id: {1}, Rule Id: {2}", new Object[] {ruleData.getOriginal(), policyId, rule.getRuleAutoId()});
					throw new WAFAgentException(APP_RULE_POLICY_ADD_FAILED);
				}	
			}
			return Stream.concat(existingRuleList.stream(), Stream.of(rule)).collect(Collectors.toList());
		});

	}

	@Override
	public void updatePolicyRule(DataFormat ruleData) throws WAFAgentException {
		policyRuleListEdit(APP_RULE_POLICY_UPDATE_FAILED,ruleData,(rules, rule) -> {rules.add(rule);return rules;});
	}

	@Override
	public void removePolicyRule(DataFormat ruleData) throws WAFAgentException {
		// The editor returns the list unchanged, so the matched rule is simply left out. If no
		// rule matches, the list is kept intact with a warning.
		policyRuleListEdit(APP_RULE_POLICY_REMOVE_FAILED, ruleData, (rules, rule) -> rules);
	}

	/**
	 * Rebuilds a policy's rule list in order and lets ruleEditor decide what goes in place of the
	 * rule with the same id. Example: rules [r1, r2, r3] and an update to r2 give [r1, r2', r3],
	 * while a remove gives [r1, r3]. For an unknown id 9, an update gives [r1, r2, r3, r9] and a
	 * remove leaves [r1, r2, r3].
	 */
	private void policyRuleListEdit(WAFAgentErrorCode AgentErrorcode, DataFormat ruleData,
			BiFunction<Collection<Rule>, Rule, Collection<Rule>> ruleEditor) throws WAFAgentException {
		policyRuleListReplace(AgentErrorcode, ruleData, (policyId, existingRules, rule) -> {
			List<Rule> rules = new ArrayList<>();
			if (existingRules != null) {
				Iterator<Rule> iterator = existingRules.iterator();
				while (iterator.hasNext()) {
					Rule existingRule = iterator.next();
					if (existingRule.getRuleAutoId() == rule.getRuleAutoId()) {
						ruleEditor.apply(rules, rule);
						// The rules after the match are copied unchanged, which keeps the original
						// order and means only the first rule with this id is edited.
						iterator.forEachRemaining(rules::add);
						return rules;
					} else {
						rules.add(existingRule);
					}
				}
				LOGGER.log(Level.WARNING, "Rule not found in Policy. RuleId : {0} Data: {1}, Policy Id: {2}",
						new Object[] { rule.getRuleAutoId(), ruleData.getOriginal(), policyId });
				// With no match, the editor still runs against the fully copied list, which is why
				// an update appends and a remove changes nothing.
				ruleEditor.apply(rules, rule);
				return rules;
			} else {
				LOGGER.log(Level.WARNING,
						"No Rules available for the Policy. RuleId : {0} Data: {1}, Policy Id: {2}",
						new Object[] { rule.getRuleAutoId(), ruleData.getOriginal(), policyId });
				// A policy without rules is treated as an empty list, so an update creates a
				// one-rule list and a remove stores an empty one.
				ruleEditor.apply(rules, rule);
				return rules;
			}
		});
	
		
	
	}

	/**
	 * Reads POLICY_AUTO_ID and builds the Rule through the rule engine before searching, so bad
	 * rule data fails with RULE_NOTIFICATION_FAILED even when the policy is missing. The matching
	 * policy is rebuilt with the list from ruleListReplacer, other policies keep their positions,
	 * and the result is pushed to the app and stored. Only RuleException is caught, so a
	 * WAFAgentException thrown by the replacer, such as a duplicate rule on add, passes through
	 * unchanged.
	 */
	private void policyRuleListReplace(WAFAgentErrorCode AgentErrorcode, DataFormat ruleData,
			TriCheckedFunction<Long, Collection<Rule>, Rule, Collection<Rule>, WAFAgentException> ruleListReplacer)
			throws WAFAgentException {
		try {
			RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
			Collection<WAFProtectionPolicy> updatedPolicies = new ArrayList<>();
			Collection<WAFProtectionPolicy> cachedPolicies = getPolicies();
			long policyId = WAFCommonUtil.toLong(ruleData.get("POLICY_AUTO_ID"));
			Rule rule = ruleEngineManager.getRuleInstance(ruleData);
			if(cachedPolicies != null) {
				Iterator<WAFProtectionPolicy> cachedPoliciesIterator=cachedPolicies.iterator();
				while (cachedPoliciesIterator.hasNext()) {
					WAFProtectionPolicy cachedPolicy = cachedPoliciesIterator.next();
					if(cachedPolicy.getPolicyAutoId() == policyId) {
						WAFProtectionPolicy.Builder updatedPolicyBuilder = new WAFProtectionPolicy.Builder(cachedPolicy);
						Collection<Rule> existingRules = cachedPolicy.getRules();
						Collection<Rule> rules = ruleListReplacer.apply(policyId, existingRules, rule);
						// A null list from the replacer leaves whatever rules the builder copied
						// from the cached policy.
						if(rules != null) {
							updatedPolicyBuilder.rules(rules);
						}
						updatedPolicies.add(updatedPolicyBuilder.build());
						cachedPoliciesIterator.forEachRemaining(updatedPolicies::add);
						// Nothing is applied or stored unless a matching policy is found; the
						// throws below leave both the app and the store untouched.
						setPolicies(updatedPolicies,this.app);
						this.configStore.storePolicy(DataFormatUtil.toDataCollection(updatedPolicies, this.configStore.getFormatter()));
						return;
					}
					updatedPolicies.add(cachedPolicy);
				}
				LOGGER.log(Level.SEVERE, "Policy not found. Data: {0}, Policy Id: {1}", new Object[] {ruleData.getOriginal(), policyId});
				throw new WAFAgentException(AgentErrorcode);
			}
			else {
				LOGGER.log(Level.SEVERE, "No policies available. Data: {0}, Policy Id: {1}", new Object[] {ruleData.getOriginal(), policyId});
				throw new WAFAgentException(AgentErrorcode);
			}
		} catch (RuleException e) {
			LOGGER.log(Level.SEVERE, "Polic Rule Notification failed. Data: {0}, Exception: {1}", new Object[] {ruleData.getOriginal(), e.getMessage()});
			throw new WAFAgentException(RULE_NOTIFICATION_FAILED,e);
		}
	}

	/**
	 * Only this.app is updated; the app parameter passed by callers is not read.
	 */
	private void setPolicies(Collection<WAFProtectionPolicy> updatedPolicies, WAFApp app) {
		if(this.app != null) {
			this.app.setPolicies(updatedPolicies);
		}

	}

	@Override
	public void addAppIPGroup(DataFormat data) throws WAFAgentException {
		WAFIPGroup ipGroup = new WAFIPGroup(data);
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		if(ipGroupMap == null) {
			ipGroupMap = new HashMap<>();
		}
		else if(ipGroupMap.containsKey(ipGroup.getIPGroupID())) {
			LOGGER.log(Level.SEVERE, "Cannot add; app ip group  already exist. Configuration Name: {0}", ipGroup.getName());
			throw new WAFAgentException(APP_IP_GROUP_ADD_FAILED);
		}
		ipGroupMap.put(ipGroup.getIPGroupID(), ipGroup);
		putAppIPGroup(ipGroupMap);

	}

	@Override
	public void removeAppIPGroup(DataFormat data) throws WAFAgentException {
		String ipGroupName = data.getString("NAME");
		long ipGroupId = WAFCommonUtil.toLong(data.get("IP_GROUP_ID"));
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		if(ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot delete app ip group as app ip-group is not available. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(APP_IP_GROUP_DELETE_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if(storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot delete app ip-group, as could not find app ip-group to be deleted. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(APP_IP_GROUP_DELETE_FAILED);
		}
		ipGroupMap.remove(ipGroupId);
		putAppIPGroup(ipGroupMap);

	}

	@Override
	public void updateAppIPGroup(DataFormat data) throws WAFAgentException {
		String ipGroupName = data.getString("NAME");
		long ipGroupId = WAFCommonUtil.toLong(data.get("IP_GROUP_ID"));
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		if(ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot update app ip group as app ip-group is not available. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(APP_IP_GROUP_UPDATE_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if(storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot update app ip-group, as could not find app ip-group to be update. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(APP_IP_GROUP_UPDATE_FAILED);
		}
		storedIPGroup.update(data);
		putAppIPGroup(ipGroupMap);


	}

	@Override
	public void addAppIPConfig(DataFormat ipConfigData)
			throws WAFAgentException {
		WAFIP ip = new WAFIP(ipConfigData);
		long ipGroupId = ip.getGroupID();
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		if(ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the app ip group {0}", ipGroupId);
			throw new WAFAgentException(APP_IP_CONFIG_ADD_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if(storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the app ip group {0}", ipGroupId);
			throw new WAFAgentException(APP_IP_CONFIG_ADD_FAILED);
		}
		storedIPGroup.add(ip);
		putAppIPGroup(ipGroupMap);

	}

	@Override
	public void removeAppIPConfig(DataFormat ipConfigData)
			throws WAFAgentException {
		WAFIP ip = new WAFIP(ipConfigData);
		long ipGroupId = ip.getGroupID();
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		if(ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the app ip group {0}", ipGroupId);
			throw new WAFAgentException(APP_IP_CONFIG_ADD_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if(storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the app ip group {0}", ipGroupId);
			throw new WAFAgentException(APP_IP_CONFIG_ADD_FAILED);
		}
		storedIPGroup.remove(ip);
		putAppIPGroup(ipGroupMap);

	}

	/**
	 * After storing the groups, the whitelist and IP threat actor collections are recomputed from
	 * the new group map and stored again. This keeps those stored collections aligned with group
	 * changes such as deleting a group. Each one is skipped when its getter returns null.
	 */
	private void putAppIPGroup(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
		if(this.app != null) {
			this.app.setAppIPGroupMap(ipGroupMap);
		}
		this.configStore.storeAppIPGroup(DataFormatUtil.toDataCollection(ipGroupMap, this.configStore.getFormatter()));

		WAFIPWhitelist appWhitelistIPMap = getAppWhitelistIP(ipGroupMap);
		if(appWhitelistIPMap != null) {
			putAppWhitelistIP(appWhitelistIPMap);
		}

		WAFIPThreatActorMap appIPThreatActorMap = getAppIPThreatActor(ipGroupMap);
		if(appIPThreatActorMap != null) {
			putAppIPThreatActor(appIPThreatActorMap);
		}
	}

	@Override
	public void addAppWhitelistIP(DataFormat whitelistIPData)
			throws WAFAgentException {

		WAFWhitelistIP whitelistIP = new WAFWhitelistIP(whitelistIPData);
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		WAFIPWhitelist whitelistIPMap  = getAppWhitelistIP(ipGroupMap);
		if(whitelistIPMap == null) {
			whitelistIPMap = new WAFIPWhitelist();
		}
		whitelistIPMap.add(whitelistIP, ipGroupMap);
		putAppWhitelistIP(whitelistIPMap);

	}

	@Override
	public void updateAppWhitelistIP(DataFormat whitelistIPData)
			throws WAFAgentException {
		// Unlike add, update needs an existing whitelist and fails with WHITELIST_IP_MODIFY_FAILED
		// otherwise.
		WAFWhitelistIP whitelistIP = new WAFWhitelistIP(whitelistIPData);
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		WAFIPWhitelist whitelistIPMap = getAppWhitelistIP(ipGroupMap);
		if(whitelistIPMap == null) {
			LOGGER.log(Level.SEVERE, "whitelist IP is null so cannot update");
			throw new WAFAgentException(WHITELIST_IP_MODIFY_FAILED);
		}
		whitelistIPMap.update(whitelistIP, ipGroupMap);
		putAppWhitelistIP(whitelistIPMap);

	}

	@Override
	public void removeAppWhitelistIp(DataFormat whitelistIPData)
			throws WAFAgentException {
		// A missing whitelist is an error; otherwise the entry is removed using the current group
		// map and the result is stored.
		WAFWhitelistIP whitelistIP= new WAFWhitelistIP(whitelistIPData);
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		WAFIPWhitelist whitelistIPMap = getAppWhitelistIP(ipGroupMap);
		if(whitelistIPMap == null) {
			LOGGER.log(Level.SEVERE, "whitelist IP is null");
			throw new WAFAgentException(WHITELIST_IP_DELETE_FAILED);
		}
		whitelistIPMap.remove(whitelistIP, ipGroupMap);
		putAppWhitelistIP(whitelistIPMap);


	}

	/**
	 * The live app is updated when present. A null inner map is stored as an empty collection, so
	 * the store is cleared rather than left unchanged.
	 */
	private void putAppWhitelistIP(WAFIPWhitelist whiteListMap) throws WAFAgentException {
		if(this.app != null) {
			this.app.setAppIPWhiteListMap(whiteListMap);
		}
		Map<Long, WAFWhitelistIP> map = whiteListMap.getWhitelistIPMap();
		if(map == null) {
			map = new HashMap<>();
		}
		this.configStore.storeAppWhitelistIP(DataFormatUtil.toDataCollection(map, this.configStore.getFormatter()));

	}

	@Override
	public void addAppIPThreatActor(DataFormat ipThreatActorData)
			throws WAFAgentException {

		WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		WAFIPThreatActorMap ipThreatActorMap = getAppIPThreatActor(ipGroupMap);
		if(ipThreatActorMap == null) {
			ipThreatActorMap = new WAFIPThreatActorMap();
		}
		ipThreatActorMap.add(ipThreatActor,ipGroupMap);
		putAppIPThreatActor(ipThreatActorMap);

	}

	@Override
	public void updateAppIPThreatActor(DataFormat ipThreatActorData)
			throws WAFAgentException {
		// Update requires an existing threat actor map and fails with
		// IP_THREAT_ACTOR_MODIFY_FAILED otherwise.
		WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		WAFIPThreatActorMap ipThreatActorMap = getAppIPThreatActor(ipGroupMap);
		if(ipThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "IP threat actor is null so cannot update");
			throw new WAFAgentException(IP_THREAT_ACTOR_MODIFY_FAILED);
		}
		ipThreatActorMap.update(ipThreatActor,ipGroupMap);
		putAppIPThreatActor(ipThreatActorMap);

	}

	@Override
	public void removeAppIPThreatActor(DataFormat ipThreatActorData)
			throws WAFAgentException {
		// Delete requires an existing threat actor map; the reduced map is stored afterwards.
		WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
		Map<Long, WAFIPGroup> ipGroupMap = getAppIPGroup();
		WAFIPThreatActorMap ipThreatActorMap = getAppIPThreatActor(ipGroupMap);
		if(ipThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "IP threat actor is null so cannot delete");
			throw new WAFAgentException(IP_THREAT_ACTOR_DELETE_FAILED);
		}
		ipThreatActorMap.remove(ipThreatActor,ipGroupMap);
		putAppIPThreatActor(ipThreatActorMap);

	}

	/**
	 * The live app is refreshed when present; a null inner map is stored as an empty collection.
	 */
	private void putAppIPThreatActor(WAFIPThreatActorMap ipThreatActorMap)
			throws WAFAgentException {
		if(this.app != null) {
			this.app.setAppIPThreatActorMap(ipThreatActorMap);
		}
		Map<Long, WAFIPThreatActor> map = ipThreatActorMap.getIPThreatActorMap();
		if(map == null) {
			map = new HashMap<>();
		}
		this.configStore.storeAppIPThreatActor(DataFormatUtil.toDataCollection(map, this.configStore.getFormatter()));

	}

	@Override
	public void addAppUserThreatActor(DataFormat userThreatActorData)
			throws WAFAgentException {
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getAppUserThreatActor();
		if(userThreatActorMap == null) {
			userThreatActorMap = new WAFUserThreatActorMap();
		}
		userThreatActorMap.add(userThreatActor);
		putAppUserThreatActor(userThreatActorMap);

	}

	@Override
	public void updateAppUserThreatActor(DataFormat userThreatActorData)
			throws WAFAgentException {
		// Update fails when no user threat actor map exists, rather than creating one.
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getAppUserThreatActor();
		if(userThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "User threat actor is null so cannot update");
			throw new WAFAgentException(USER_THREAT_ACTOR_MODIFY_FAILED);
		}
		userThreatActorMap.update(userThreatActor);
		putAppUserThreatActor(userThreatActorMap);

	}

	@Override
	public void removeAppUserThreatActor(DataFormat userThreatActorData)
			throws WAFAgentException {
		// Delete fails when no user threat actor map exists; otherwise the reduced map is stored.
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getAppUserThreatActor();
		if(userThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "user threat actor is null so cannot delete");
			throw new WAFAgentException(USER_THREAT_ACTOR_DELETE_FAILED);
		}
		userThreatActorMap.remove(userThreatActor);
		putAppUserThreatActor(userThreatActorMap);

	}

	/**
	 * A null inner map is stored as an empty collection, so removing the last user threat actor
	 * clears the stored list.
	 */
	private void putAppUserThreatActor(WAFUserThreatActorMap userThreatActorMap) throws WAFAgentException {
		if(this.app != null) {
			this.app.setAppUserThreatActorMap(userThreatActorMap);
		}
		Map<Long, WAFUserThreatActor> map = userThreatActorMap.getUserThreatActorMap();
		if(map == null) {
			map = new HashMap<>();
		}
		this.configStore.storeAppUserThreatActor(DataFormatUtil.toDataCollection(map, this.configStore.getFormatter()));

	}

	@Override
	public void addPortalIPGroup(DataFormat data) throws WAFAgentException {
		WAFIPGroup ipGroup = new WAFIPGroup(data);
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		if(ipGroupMap == null) {
			ipGroupMap = new HashMap<>();
		}
		else if(ipGroupMap.containsKey(ipGroup.getIPGroupID())) {
			LOGGER.log(Level.SEVERE, "Cannot add; portal ip group already exist. Configuration Name: {0}", ipGroup.getName());
			throw new WAFAgentException(PORTAL_IP_GROUP_ADD_FAILED);
		}
		ipGroupMap.put(ipGroup.getIPGroupID(), ipGroup);
		putPortalIPGroup(ipGroupMap);
	}

	@Override
	public void removePortalIPGroup(DataFormat data) throws WAFAgentException {
		String ipGroupName = data.getString("NAME");
		long ipGroupId = WAFCommonUtil.toLong(data.get("IP_GROUP_ID"));
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		if(ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot delete portal ip group as portal ip-group is not available. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(PORTAL_IP_GROUP_DELETE_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if(storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot delete portal ip-group, as could not find portal ip-group to be deleted. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(PORTAL_IP_GROUP_DELETE_FAILED);
		}
		ipGroupMap.remove(ipGroupId);
		putPortalIPGroup(ipGroupMap);
	}

	@Override
	public void updatePortalIPGroup(DataFormat data) throws WAFAgentException {
		String ipGroupName = data.getString("NAME");
		long ipGroupId = WAFCommonUtil.toLong(data.get("IP_GROUP_ID"));
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		if(ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot update portal ip group as portal ip-group is not available. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(PORTAL_IP_GROUP_UPDATE_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if(storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot update portal ip-group, as could not find portal ip-group to be update. Configuration Name: {0}", ipGroupName);
			throw new WAFAgentException(PORTAL_IP_GROUP_UPDATE_FAILED);
		}
		storedIPGroup.update(data);
		putPortalIPGroup(ipGroupMap);

	}

	@Override
	public void addPortalIPConfig(DataFormat ipConfigData)
			throws WAFAgentException {
		WAFIP ip = new WAFIP(ipConfigData);
		long ipGroupId = ip.getGroupID();
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		if(ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
			throw new WAFAgentException(PORTAL_IP_CONFIG_ADD_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if(storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
			throw new WAFAgentException(PORTAL_IP_CONFIG_ADD_FAILED);
		}
		storedIPGroup.add(ip);
		putPortalIPGroup(ipGroupMap);

	}

	@Override
	public void removePortalIPConfig(DataFormat ipConfigData)
			throws WAFAgentException {
		WAFIP ip = new WAFIP(ipConfigData);
		long ipGroupId = ip.getGroupID();
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		if(ipGroupMap == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
			throw new WAFAgentException(PORTAL_IP_CONFIG_ADD_FAILED);
		}
		WAFIPGroup storedIPGroup = ipGroupMap.get(ipGroupId);
		if(storedIPGroup == null) {
			LOGGER.log(Level.SEVERE, "Cannot find the portal ip group {0}", ipGroupId);
			throw new WAFAgentException(PORTAL_IP_CONFIG_ADD_FAILED);
		}
		storedIPGroup.remove(ip);
		putPortalIPGroup(ipGroupMap);

	}

	/**
	 * Portal counterpart of putAppIPGroup: groups are stored first, then the portal whitelist and
	 * IP threat actor collections are recomputed from the new map and stored.
	 */
	private void putPortalIPGroup(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
		if(this.portal != null) {
			this.portal.setPortalIPGroupMap(ipGroupMap);
		}
		this.configStore.storePortalIPGroup(DataFormatUtil.toDataCollection(ipGroupMap, this.configStore.getFormatter()));

		WAFIPWhitelist portalWhitelistIPMap = getPortalWhitelistIP(ipGroupMap);
		if(portalWhitelistIPMap != null) {
			putPortalWhitelistIP(portalWhitelistIPMap);
		}
		WAFIPThreatActorMap portalIPThreatActorMap = getPortalIPThreatActor(ipGroupMap);
		if(portalIPThreatActorMap != null) {
			putPortalIPThreatActor(portalIPThreatActorMap);
		}

	}

	@Override
	public void addPortalWhitelistIP(DataFormat whitelistIPData)
			throws WAFAgentException {

		WAFWhitelistIP whitelistIP = new WAFWhitelistIP(whitelistIPData);
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		WAFIPWhitelist whitelistIPMap = getPortalWhitelistIP(ipGroupMap);
		if(whitelistIPMap == null) {
			whitelistIPMap = new WAFIPWhitelist();
		}
		whitelistIPMap.add(whitelistIP, ipGroupMap);
		putPortalWhitelistIP(whitelistIPMap);
	}

	@Override
	public void updatePortalWhitelistIP(DataFormat whitelistIPData)
			throws WAFAgentException {
		// Update needs an existing portal whitelist and fails with the shared whitelist modify
		// code otherwise.
		WAFWhitelistIP whitelistIP = new WAFWhitelistIP(whitelistIPData);
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		WAFIPWhitelist whitelistIPMap = getPortalWhitelistIP(ipGroupMap);
		if(whitelistIPMap == null) {
			LOGGER.log(Level.SEVERE, "whitelist IP is null so cannot update");
			throw new WAFAgentException(WHITELIST_IP_MODIFY_FAILED);
		}
		whitelistIPMap.update(whitelistIP, ipGroupMap);
		putPortalWhitelistIP(whitelistIPMap);
	}

	@Override
	public void removePortalWhitelistIp(DataFormat whitelistIPData)
			throws WAFAgentException {
		// Delete needs an existing portal whitelist and fails with the shared whitelist delete
		// code otherwise.
		WAFWhitelistIP whitelistIP= new WAFWhitelistIP(whitelistIPData);
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		WAFIPWhitelist whitelistIPMap = getPortalWhitelistIP(ipGroupMap);
		if(whitelistIPMap == null) {
			LOGGER.log(Level.SEVERE, "whitelist IP is null");
			throw new WAFAgentException(WHITELIST_IP_DELETE_FAILED);
		}
		whitelistIPMap.remove(whitelistIP, ipGroupMap);
		putPortalWhitelistIP(whitelistIPMap);

	}

	/**
	 * The live portal is updated when present, and a null inner map is stored as empty.
	 */
	private void putPortalWhitelistIP(WAFIPWhitelist whiteListMap) throws WAFAgentException {
		if(this.portal != null) {
			this.portal.setPortalIPWhiteListMap(whiteListMap);
		}
		Map<Long, WAFWhitelistIP> map = whiteListMap.getWhitelistIPMap();
		if(map == null) {
			map = new HashMap<>();
		}
		this.configStore.storePortalWhitelistIP(DataFormatUtil.toDataCollection(map, this.configStore.getFormatter()));
	}

	@Override
	public void addPortalIPThreatActor(DataFormat ipThreatActorData)
			throws WAFAgentException {
		WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		WAFIPThreatActorMap ipThreatActorMap = getPortalIPThreatActor(ipGroupMap);
		if(ipThreatActorMap == null) {
			ipThreatActorMap = new WAFIPThreatActorMap();
		}
		ipThreatActorMap.add(ipThreatActor,ipGroupMap);
		putPortalIPThreatActor(ipThreatActorMap);
	}

	@Override
	public void updatePortalIPThreatActor(DataFormat ipThreatActorData)
			throws WAFAgentException {
		// Update fails with the shared IP threat actor modify code when no portal map exists.
		WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		WAFIPThreatActorMap ipThreatActorMap = getPortalIPThreatActor(ipGroupMap);
		if(ipThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "portal IP threat actor is null so cannot update");
			throw new WAFAgentException(IP_THREAT_ACTOR_MODIFY_FAILED);
		}
		ipThreatActorMap.update(ipThreatActor,ipGroupMap);
		putPortalIPThreatActor(ipThreatActorMap);
	}

	@Override
	public void removePortalIPThreatActor(DataFormat ipThreatActorData)
			throws WAFAgentException {
		// Delete fails with the shared IP threat actor delete code when no portal map exists.
		WAFIPThreatActor ipThreatActor = new WAFIPThreatActor(ipThreatActorData);
		Map<Long, WAFIPGroup> ipGroupMap = getPortalIPGroup();
		WAFIPThreatActorMap ipThreatActorMap = getPortalIPThreatActor(ipGroupMap);
		if(ipThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "Portal IP threat actor is null so cannot delete something thing that is not there");
			throw new WAFAgentException(IP_THREAT_ACTOR_DELETE_FAILED);
		}
		ipThreatActorMap.remove(ipThreatActor,ipGroupMap);
		putPortalIPThreatActor(ipThreatActorMap);

	}

	/**
	 * The live portal is updated when present; a null inner map is stored as an empty collection.
	 */
	private void putPortalIPThreatActor(WAFIPThreatActorMap ipThreatActorMap)
			throws WAFAgentException {
		if(this.portal != null) {
			this.portal.setPortalIPThreatActorMap(ipThreatActorMap);
		}
		Map<Long, WAFIPThreatActor> map = ipThreatActorMap.getIPThreatActorMap();
		if(map == null) {
			map = new HashMap<>();
		}
		this.configStore.storePortalIPThreatActor(DataFormatUtil.toDataCollection(map, this.configStore.getFormatter()));
	}

	@Override
	public void addPortalUserThreatActor(DataFormat userThreatActorData)
			throws WAFAgentException {
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getPortalUserThreatActor();
		if(userThreatActorMap == null) {
			userThreatActorMap = new WAFUserThreatActorMap();
		}
		userThreatActorMap.add(userThreatActor);
		putPortalUserThreatActor(userThreatActorMap);

	}

	@Override
	public void updatePortalUserThreatActor(DataFormat userThreatActorData)
			throws WAFAgentException {
		// Update requires an existing portal user threat actor map.
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getPortalUserThreatActor();
		if(userThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "Portal User threat actor is null so cannot update");
			throw new WAFAgentException(USER_THREAT_ACTOR_MODIFY_FAILED);
		}
		userThreatActorMap.update(userThreatActor);
		putPortalUserThreatActor(userThreatActorMap);

	}

	@Override
	public void removePortalUserThreatActor(DataFormat userThreatActorData)
			throws WAFAgentException {
		// Delete requires an existing portal user threat actor map; the reduced map is then
		// stored.
		WAFUserThreatActor userThreatActor = new WAFUserThreatActor(userThreatActorData);
		WAFUserThreatActorMap userThreatActorMap = getPortalUserThreatActor();
		if(userThreatActorMap == null) {
			LOGGER.log(Level.SEVERE, "Portal user threat actor is null so cannot delete");
			throw new WAFAgentException(USER_THREAT_ACTOR_DELETE_FAILED);
		}
		userThreatActorMap.remove(userThreatActor);
		putPortalUserThreatActor(userThreatActorMap);

	}

	/**
	 * The live portal is updated when present, and a null inner map is stored as empty.
	 */
	private void putPortalUserThreatActor(WAFUserThreatActorMap userThreatActorMap) throws WAFAgentException {
		if(this.portal != null) {
			this.portal.setPortalUserThreatActorMap(userThreatActorMap);
		}
		Map<Long, WAFUserThreatActor> map = userThreatActorMap.getUserThreatActorMap();
		if(map == null) {
			map = new HashMap<>();
		}
		this.configStore.storePortalUserThreatActor(DataFormatUtil.toDataCollection(map, this.configStore.getFormatter()));
	}

	/**
	 * Identity comparison, not equals: it is true while configStore is the very cache object, and
	 * false only between a successful remote fetch in preInitialize and the switch back in
	 * postInitialize.
	 */
	private boolean isLocalCache() {
		if(configStore == localCacheStore) {
			return true;
		}
		return false;
	}
}
