/*
 * Loads a firewall agent's portal, app and agent objects from a WAFConfigStore, falling back to
 * the WAFAgentProxy for any record the store lacks, and then fills the app with its
 * configurations, regexes, default headers, params and cookies, API protection rules, role
 * operations, templates, policies, API definitions and IP and user lists. initialize runs
 * preInitialize, initializeImpl and postInitialize in that order and fails at once when no store
 * is set. Most getters turn raw DataFormat records into typed maps and return null when the store
 * has nothing; those nulls go on to the app setters or, for policies, are skipped. The public add,
 * update and remove methods re-read one section from the store, apply a single change to that
 * fresh result and then set it on the app, so the app field is state that all of them write.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.error.WAFAgentException.WAFAgentErrorCode;
import com.zoho.waf.agent.instrumentation.WAFJavaInstrumentation;
import com.zoho.waf.agent.store.WAFConfigStore;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.auth.WAFFeatureOperation;
import com.zoho.waf.api.auth.WAFRoleFeatureOperation;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.pathtraversal.PathTraversalProtection;
import com.zoho.waf.core.rule.PolicyException;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.core.template.error.TemplateException;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormatIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Subclasses must supply reInitialize and may override any protected step, but the order of the
 * lifecycle is fixed by the final initialize.
 */
public abstract class WAFConfigurationManager {
    private static final Logger LOGGER = java.util.logging.Logger.getLogger(WAFConfigurationManager.class.getName());

    /**
     * Supplies the fallback portal, app and agent and the feature flags, and receives the built
     * app and portal; the converters below call agentProxy.getWAFApp(), so rules they create are
     * bound to whatever app the proxy holds at that moment.
     */
    protected final WAFAgentProxy agentProxy;
    /**
     * Null when the one-argument constructor is used; preInitialize then refuses to start, because
     * every getter here calls this store without a null test.
     */
    protected WAFConfigStore configStore;
    /**
     * portal, app and agent are set by initializeImpl and stay null until initialize has run; the
     * public getWAFPortal, getWAFApp and getWAFAgent accessors return these fields as they stand.
     */
    protected WAFPortal portal;
    protected WAFApp app;
    protected WAFAgent agent;

    /**
     * Leaves the store unset, so initialize fails unless a subclass assigns the protected
     * configStore field before preInitialize runs.
     */
    protected WAFConfigurationManager(WAFAgentProxy agentProxy) {
        this(agentProxy, null);
    }
    
    protected WAFConfigurationManager(WAFAgentProxy agentProxy, WAFConfigStore configStore) {
        this.agentProxy = agentProxy;
        this.configStore = configStore;
    }

    /**
     * Final, so the sequence of pre-check, build and post-hook cannot be reordered; a false
     * pre-check throws AGENT_INITIALISATION_FAILED before any field is assigned, and an exception
     * from initializeImpl means postInitialize never runs.
     */
    public final void initialize() throws WAFAgentException {
        if (!preInitialize()) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_INITIALISATION_FAILED);
        }
        initializeImpl();
        postInitialize();
    }

    /**
     * Checks only for a store; an override that adds checks should keep this one, since getPortal
     * and the other getters call configStore directly.
     */
    protected boolean preInitialize() throws WAFAgentException {
        if (configStore == null) {
            LOGGER.log(Level.SEVERE, "Config store not configured");
            return false;
        }
        return true;
    }

    /**
     * Order matters: the portal and app are linked and handed to the proxy before initApp, because
     * the converters used inside initApp fetch the app through agentProxy.getWAFApp(). The agent
     * is loaded last and does not depend on the app.
     */
    protected void initializeImpl() throws WAFAgentException {
        portal = getPortal();
        app = getApp();
        app.setWAFPortal(portal);
        agentProxy.setWAFApp(app);
        agentProxy.setWAFPortal(portal);
        initApp();
        agent = getAgent();
    }

    /**
     * Empty hook that runs only after initializeImpl has returned normally.
     */
    protected void postInitialize() throws WAFAgentException {
    }

    /**
     * Left to subclasses; nothing in this class reads the boolean it returns.
     */
    public abstract boolean reInitialize() throws WAFAgentException;

    /**
     * The store record wins: a non-null portal record is wrapped in a new WAFPortal, otherwise the
     * proxy's portal is returned as is.
     */
    protected WAFPortal getPortal() throws WAFAgentException {
        DataFormat portalData = configStore.getPortal();
        if (portalData != null) {
            return new WAFPortal(portalData);
        }
        return agentProxy.getWAFPortal();
    }

    /**
     * Same precedence as getPortal: a stored app record first, the proxy's app second.
     */
    protected WAFApp getApp() throws WAFAgentException {
        DataFormat appData = configStore.getApp();
        if (appData != null) {
            return new WAFApp(appData);
        }
        return agentProxy.getWAFApp();
    }

    /**
     * Same precedence again for the agent; initializeImpl calls this only after initApp has
     * finished.
     */
    protected WAFAgent getAgent() throws WAFAgentException {
        DataFormat agentData = configStore.getAgent();
        if (agentData != null) {
            return new WAFAgent(agentData);
        }
        return agentProxy.getWAFAgent();
    }

    /**
     * Fills the app in a fixed order. Configurations go first because initAppConfigurations also
     * sets up the proxy's configuration context and auth providers. The IP group map is set before
     * the whitelist and IP threat actor maps, since both are built from app.getAppIPGroupMap()
     * read back after that set; moving them earlier would pass whatever group map the app held
     * before. The default policy is applied before the policy list.
     */
    protected void initApp() throws WAFAgentException {
        initAppConfigurations(getAppConfigurations());
        app.setAppRegex(getAppRegex());
        app.setDefaultRequestHeaders(getDefaultReqHeaders());
        app.setDefaultParams(getDefaultParams());
        app.setDefaultCookies(getDefaultCookies());
        app.setDefaultAPIProtectionRules(getDefaultAPIProtections());
        app.setAPIProtectionRule(getAPIProtectionRules());
        initAppProtection(getAppProtection());
        app.setRoleFeatureOperations(getRoleFeatureOperations());
        app.setTemplates(getAppTemplates());
        initDefaultProtectionPolicy();
        initAppPolicies(getPolicies());
        initAppAPI(getAppAPIConfiguration());
        app.setInstrumentationConfig(getInstrumentationConfigs());
        app.setAppIPGroupMap(getAppIPGroup());
        app.setAppIPWhiteListMap(getAppWhitelistIP(app.getAppIPGroupMap()));
        app.setAppIPThreatActorMap(getAppIPThreatActor(app.getAppIPGroupMap()));
        app.setAppUserThreatActorMap(getAppUserThreatActor());
    }

    /**
     * The two proxy calls follow setConfiguration, so they run only after the app holds the map,
     * even when that map is null.
     */
    protected void initAppConfigurations(Map<String, WAFConfiguration> appConfigurations) throws WAFAgentException {
        app.setConfiguration(appConfigurations);
        agentProxy.initConfigurationContext();
        agentProxy.loadAuthProviders();
    }
    
    /**
     * Override point; the base version stores whatever getAppProtection returned, null included,
     * replacing any protection set before.
     */
    protected void initAppProtection(AppProtection appProtection) throws WAFAgentException {
        app.setAppProtection(appProtection);
    }

    /**
     * Applies the store's default app protection only when one exists, so a missing default leaves
     * the current protection in place.
     */
    protected void initDefaultAppProtection() throws WAFAgentException {
        AppProtection defaultAppProtection = getDefaultAppProtection();
        if (defaultAppProtection != null) {
            LOGGER.log(Level.INFO, "Default app protection initialized");
            app.setAppProtection(defaultAppProtection);
        }
    }

    /**
     * Two gates: the proxy flag must be on and the store must hold a default policy record. A
     * record that fails to build throws from getDefaultProtectionPolicy instead of being skipped.
     */
    protected void initDefaultProtectionPolicy() throws WAFAgentException {
        if (agentProxy.isDefaultProtectionPolicyEnabled()) {
            WAFProtectionPolicy defaultProtectionPolicy = getDefaultProtectionPolicy();
            if (defaultProtectionPolicy != null) {
                LOGGER.log(Level.INFO, "Default protection policy initialized");
                app.setDefaultProtectionPolicy(defaultProtectionPolicy);
            }
        }
    }

    /**
     * Null or empty input leaves the app's existing policies untouched rather than clearing them;
     * getPolicies returns null for an empty store, which ends up here.
     */
    protected void initAppPolicies(Collection<WAFProtectionPolicy> policies) {
        if (policies != null && !policies.isEmpty()) {
            app.setPolicies(policies);
        }
    }

    /**
     * A stored API configuration wins. Without one, discovery mode sets a fresh configuration to
     * which no APIs are added here, after calling getInstance for HTTP on it without keeping the
     * returned value. With neither, the app's API configuration is not set at all.
     */
    protected void initAppAPI(WAFAppAPIConfiguration apiConfiguration) throws WAFAgentException {
        if (apiConfiguration != null) {
            app.setAppAPIConfiguration(apiConfiguration);
        } else {
            if (agentProxy.isApiDiscoveryEnabled()) {
                WAFAppAPIConfiguration appAPIConfiguration = new WAFAppAPIConfiguration(agentProxy);
                appAPIConfiguration.getInstance(agentProxy, APIDefinition.PROTOCOL.HTTP);
                app.setAppAPIConfiguration(appAPIConfiguration);
            }
        }
    }

    /**
     * Builds the agent from data the caller passes instead of from the store, replacing the field;
     * initializeImpl does not go through this method.
     */
    protected void initAgent(DataFormat agentData) throws WAFAgentException {
        agent = new WAFAgent(agentData);
    }

    public WAFPortal getWAFPortal() throws WAFAgentException {
        return portal;
    }

    public WAFApp getWAFApp() throws WAFAgentException {
        return app;
    }

    public WAFAgent getWAFAgent() throws WAFAgentException {
        return agent;
    }

    /**
     * WAFCommonUtil.isValid guards the conversion, and when it rejects the collection the method
     * returns null rather than an empty map. getAppRegex, the default header, param and cookie
     * getters, getAppAPIConfiguration and getAppTemplates follow the same pattern.
     */
    protected Map<String, WAFConfiguration> getAppConfigurations() throws WAFAgentException {
        Collection<DataFormat> appConfigurationDataCollection = configStore.getAppConfiguration();
        if (WAFCommonUtil.isValid(appConfigurationDataCollection)) {
            return toAppConfiguration(appConfigurationDataCollection);
        }
        return null;
    }

    protected Map<String, WAFRegex> getAppRegex() throws WAFAgentException{
        Collection<DataFormat> appRegexDataCollection = configStore.getAppRegex();
        if (WAFCommonUtil.isValid(appRegexDataCollection)) {
            return toAppRegex(appRegexDataCollection);
        }
        return null;
    }
    
    /**
     * Reads a default protection record that is separate from the one getAppProtection reads; both
     * become AppProtection objects bound to the proxy's app.
     */
    protected AppProtection getDefaultAppProtection() throws WAFAgentException {
        DataFormat appProtectionData = configStore.getDefaultAppProtection();
        if (appProtectionData != null) {
            return toAppProtection(appProtectionData);
        }
        return null;
    }

    protected AppProtection getAppProtection() throws WAFAgentException {
        DataFormat appProtectionData = configStore.getAppProtection();
        if (appProtectionData != null) {
            return toAppProtection(appProtectionData);
        }
        return null;
    }

    protected StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getDefaultReqHeaders() throws WAFAgentException {
        Collection<DataFormat> defaultRequestHeadersDataCollection = configStore.getAppDefaultReqHeaders();
        if (WAFCommonUtil.isValid(defaultRequestHeadersDataCollection)) {
            return toAppDefaultReqHeaders(defaultRequestHeadersDataCollection);
        }
        return null;
    }

    protected StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getDefaultParams() throws WAFAgentException {
        Collection<DataFormat> defaultParamsDataCollection = configStore.getAppDefaultParams();
        if (WAFCommonUtil.isValid(defaultParamsDataCollection)) {
            return toAppDefaultParams(defaultParamsDataCollection);
        }
        return null;
    }

    protected StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getDefaultCookies() throws WAFAgentException {
        Collection<DataFormat> defaultCookieDataCollection = configStore.getAppDefaultCookie();
        if (WAFCommonUtil.isValid(defaultCookieDataCollection)) {
            return toAppDefaultCookies(defaultCookieDataCollection);
        }
        return null;
    }

    /**
     * Unlike the collection getters, this, getDefaultAPIProtections and getRoleFeatureOperations
     * take an iterator and test it only for null, so an empty iterator yields an empty map, not
     * null.
     */
    protected Map<String, HttpAPIProtectionRule> getAPIProtectionRules() throws WAFAgentException {
        DataFormatIterator apiProtections = configStore.getAppAPIProtections();
        if (apiProtections != null) {
            return toAppAPIProtections(apiProtections);
        }
        return null;
    }

    /**
     * Same conversion as getAPIProtectionRules, applied to the store's default rule records.
     */
    protected Map<String, HttpAPIProtectionRule> getDefaultAPIProtections() throws WAFAgentException {
        DataFormatIterator apiProtections = configStore.getDefaultAPIProtections();
        if (apiProtections != null) {
            return toAppAPIProtections(apiProtections);
        }
        return null;
    }

    protected Map<String, WAFRoleFeatureOperation> getRoleFeatureOperations() throws WAFAgentException {
        DataFormatIterator appRoleFeatureOperationDataIterator = configStore.getAppRoleFeatureOperations();
        if (appRoleFeatureOperationDataIterator != null) {
            return toRoleFeatureOperations(appRoleFeatureOperationDataIterator);
        }
        return null;
    }

    /**
     * Every call that finds stored data builds a new configuration object, so the public API
     * mutators can change the result before setting it on the app without touching the app's
     * current configuration.
     */
    protected WAFAppAPIConfiguration getAppAPIConfiguration() throws WAFAgentException {
        Collection<DataFormat> appAPIDataCollection = configStore.getAppAPI();
        if (WAFCommonUtil.isValid(appAPIDataCollection)) {
            return toAppAPIConfiguration(appAPIDataCollection);
        }
        return null;
    }

    protected Map<String, Template> getAppTemplates() throws WAFAgentException {
        Collection<DataFormat> templateDatas = configStore.getAppTemplates();
        if (WAFCommonUtil.isValid(templateDatas)) {
            return toTemplate(templateDatas);
        }
        return null;
    }

    /**
     * The rule engine is the WAFAgentRuleEngineManager instance, the same one
     * toPolicyDataFormatCollection uses. A failing record is logged with its message and rethrown
     * as POLICY_INITIALIZATION_FAILED with the cause kept, which aborts initialize.
     */
    protected WAFProtectionPolicy getDefaultProtectionPolicy() throws WAFAgentException {
        DataFormat defaultProtectionPolicyData = configStore.getDefaultProtectionPolicy();
        if (defaultProtectionPolicyData != null) {
            try {
                RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
                return new WAFProtectionPolicy(ruleEngineManager, defaultProtectionPolicyData);
            } catch (RuleException | PolicyException e) {
                LOGGER.log(Level.SEVERE, "Default Protection Policy initialization failed. Exception: {0}", (Object) e.getMessage());
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_INITIALIZATION_FAILED, e);
            }
        }
        return null;
    }

    /**
     * Null and empty both give null. A single failing record stops the whole conversion, so no
     * partial policy list is returned; the error is logged and wrapped as
     * POLICY_INITIALIZATION_FAILED.
     */
    protected Collection<WAFProtectionPolicy> getPolicies() throws WAFAgentException {
        try {
            Collection<DataFormat> policyDatas = configStore.getPolicy();
            if (policyDatas == null || policyDatas.isEmpty()) {
                return null;
            }
            return toPolicyDataFormatCollection(policyDatas);
        } catch (RuleException | PolicyException e) {
            LOGGER.log(Level.SEVERE, "Policy initialization failed. Exception: {0}", (Object) e.getMessage());
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.POLICY_INITIALIZATION_FAILED, e);
        }
    }

    /**
     * Always null in this class, so initApp passes null to setInstrumentationConfig unless a
     * subclass overrides this.
     */
    protected Collection<WAFJavaInstrumentation> getInstrumentationConfigs() throws WAFAgentException {
        return null;
    }

    /**
     * Keys are the IDs read from each built group; two records with the same ID leave only the one
     * met later in iteration. A null or empty store section gives null, not an empty map.
     */
    protected Map<Long, WAFIPGroup> getAppIPGroup() throws WAFAgentException {
        Collection<DataFormat> ipGroup = configStore.getAppIPGroup();
        if (ipGroup != null && !ipGroup.isEmpty()) {
            Map<Long, WAFIPGroup> ipGroupMap = new HashMap<>();
            for (DataFormat ipGroupData : ipGroup) {
                WAFIPGroup ipGroupObj = new WAFIPGroup(ipGroupData);
                ipGroupMap.put(ipGroupObj.getIPGroupID(), ipGroupObj);
            }
            return ipGroupMap;
        }
        return null;
    }

    /**
     * Built from the store's whitelist records together with the group map passed in, which init
     * receives as given, null included.
     */
    protected WAFIPWhitelist getAppWhitelistIP(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
        Collection<DataFormat> whitelistIPConfig = configStore.getAppIPWhitelist();
        if (whitelistIPConfig != null && !whitelistIPConfig.isEmpty()) {
            WAFIPWhitelist ipWhiteListMap = new WAFIPWhitelist();
            ipWhiteListMap.init(whitelistIPConfig, ipGroupMap);
            return ipWhiteListMap;
        }
        return null;
    }

    /**
     * Same shape as getAppWhitelistIP, over the store's IP threat actor records.
     */
    protected WAFIPThreatActorMap getAppIPThreatActor(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
        Collection<DataFormat> ipThreatActorConfig = configStore.getAppIPThreatActor();
        if (ipThreatActorConfig != null && !ipThreatActorConfig.isEmpty()) {
            WAFIPThreatActorMap ipThreatActorMap = new WAFIPThreatActorMap();
            ipThreatActorMap.init(ipThreatActorConfig, ipGroupMap);
            return ipThreatActorMap;
        }
        return null;
    }

    /**
     * User threat actors take no group map; init receives only the records.
     */
    protected WAFUserThreatActorMap getAppUserThreatActor() throws WAFAgentException {
        Collection<DataFormat> userThreatActorConfig = configStore.getAppUserThreatActor();
        if (userThreatActorConfig != null && !userThreatActorConfig.isEmpty()) {
            WAFUserThreatActorMap userThreatActorMap = new WAFUserThreatActorMap();
            userThreatActorMap.init(userThreatActorConfig);
            return userThreatActorMap;
        }
        return null;
    }

    /**
     * Portal counterpart of getAppIPGroup with identical logic over the portal section of the
     * store; the portal getters that follow mirror their app versions the same way, and initApp
     * calls none of them.
     */
    protected Map<Long, WAFIPGroup> getPortalIPGroup() throws WAFAgentException {
        Collection<DataFormat> ipGroup = configStore.getPortalIPGroup();
        if (ipGroup != null && !ipGroup.isEmpty()) {
            Map<Long, WAFIPGroup> ipGroupMap = new HashMap<>();
            for (DataFormat ipGroupData : ipGroup) {
                WAFIPGroup ipGroupObj = new WAFIPGroup(ipGroupData);
                ipGroupMap.put(ipGroupObj.getIPGroupID(), ipGroupObj);
            }
            return ipGroupMap;
        }
        return null;
    }

    protected WAFIPWhitelist getPortalWhitelistIP(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
        Collection<DataFormat> whitelistIPConfig = configStore.getPortalIPWhitelist();
        if (whitelistIPConfig != null && !whitelistIPConfig.isEmpty()) {
            WAFIPWhitelist ipWhiteListMap = new WAFIPWhitelist();
            ipWhiteListMap.init(whitelistIPConfig, ipGroupMap);
            return ipWhiteListMap;
        }
        return null;
    }

    protected WAFIPThreatActorMap getPortalIPThreatActor(Map<Long, WAFIPGroup> ipGroupMap) throws WAFAgentException {
        Collection<DataFormat> ipThreatActorConfig = configStore.getPortalIPThreatActor();
        if (ipThreatActorConfig != null && !ipThreatActorConfig.isEmpty()) {
            WAFIPThreatActorMap ipThreatActorMap = new WAFIPThreatActorMap();
            ipThreatActorMap.init(ipThreatActorConfig, ipGroupMap);
            return ipThreatActorMap;
        }
        return null;
    }

    protected WAFUserThreatActorMap getPortalUserThreatActor() throws WAFAgentException {
        Collection<DataFormat> userThreatActorConfig = configStore.getPortalUserThreatActor();
        if (userThreatActorConfig != null && !userThreatActorConfig.isEmpty()) {
            WAFUserThreatActorMap userThreatActorMap = new WAFUserThreatActorMap();
            userThreatActorMap.init(userThreatActorConfig);
            return userThreatActorMap;
        }
        return null;
    }
    
    /**
     * Reuses toAppConfiguration, so portal entries are keyed by name in the same way, with later
     * duplicates replacing earlier ones.
     */
    protected Map<String, WAFConfiguration> getPortalConfigurations() throws WAFAgentException {
        Collection<DataFormat> portalConfigurationDataCollection = configStore.getPortalConfiguration();
        if (WAFCommonUtil.isValid(portalConfigurationDataCollection)) {
            return toAppConfiguration(portalConfigurationDataCollection);
        }
        return null;
    }

    /**
     * Each record becomes a WAFAppAPI bound to the proxy's app and is filed under the
     * configuration for its protocol. The first record that fails aborts the whole build with
     * APP_API_INITIALIZATION_FAILED, unlike toAppAPIProtections, which skips bad rules.
     */
    WAFAppAPIConfiguration toAppAPIConfiguration(Collection<DataFormat> appAPIConfigurationDatas) throws WAFAgentException {
        WAFAppAPIConfiguration appAPIConfiguration = new WAFAppAPIConfiguration(agentProxy);
        for (DataFormat appAPIConfigurationData : appAPIConfigurationDatas) {
            try {
                WAFAppAPI api = WAFAppAPI.getInstance(agentProxy.getWAFApp(), appAPIConfigurationData);
                addAppAPI(appAPIConfiguration, api);
            } catch (RuleException | APIException e) {
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
            }
        }
        return appAPIConfiguration;
    }
    
    /**
     * Routes the API into the configuration that getInstance returns for the API's protocol; both
     * the loader above and the public addAppAPI use this.
     */
    private void addAppAPI(WAFAppAPIConfiguration appAPIConfiguration, WAFAppAPI api) throws APIException {
        WAFAppAPIConfiguration apiConfiguration = appAPIConfiguration.getInstance(agentProxy, api.getProtocol());
        apiConfiguration.addAPI(api);
    }

    /**
     * Keyed by getName(); a repeated name keeps the last record seen. The result is always a new
     * HashMap, empty if the input is empty.
     */
    protected Map<String, WAFConfiguration> toAppConfiguration(Collection<DataFormat> appConfigurationDataCollection) {
        Map<String, WAFConfiguration> appConfiguration = new HashMap<>();
        for (DataFormat confRO : appConfigurationDataCollection) {
            WAFConfiguration config = new WAFConfiguration(confRO);
            appConfiguration.put(config.getName(), config);
        }
        return appConfiguration;
    }

    /**
     * Same name keying and last-one-wins rule as toAppConfiguration.
     */
    protected Map<String, WAFRegex> toAppRegex(Collection<DataFormat> appRegexDataCollection){
        Map<String, WAFRegex> appRegex = new HashMap<>();
        for (DataFormat regexData : appRegexDataCollection) {
            WAFRegex regex = new WAFRegex(regexData);
            appRegex.put(regex.getName(), regex);
        }
        return appRegex;
    }

    /**
     * Binds the protection to the app the proxy holds at call time, which initializeImpl sets
     * before initApp runs.
     */
    protected AppProtection toAppProtection(DataFormat appProtectionData) {
        return new AppProtection(agentProxy.getWAFApp(), appProtectionData);
    }

    /**
     * Each header is stored under both its name and its name pattern. Any APIException or
     * RuleException stops the loop and is rethrown as APP_API_INITIALIZATION_FAILED, so no partial
     * map is returned.
     */
    protected StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> toAppDefaultReqHeaders(Collection<DataFormat> defaultReqHeadersData) throws WAFAgentException {
        try {
            StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> defaultReqHeaders = new StringOrPatternKeyMap<>();
            for (DataFormat defaultReqHeaderData : defaultReqHeadersData) {
                WAFAppHttpAPIRequestHeader defaultReqHeader = new WAFAppHttpAPIRequestHeader(agentProxy.getWAFApp(), defaultReqHeaderData);
                defaultReqHeaders.put(defaultReqHeader.getName(), defaultReqHeader.getNamePattern(), defaultReqHeader);
            }
            return defaultReqHeaders;
        } catch (APIException | RuleException e) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
        }
    }

    /**
     * Same build and failure rule as toAppDefaultReqHeaders, applied to params.
     */
    protected StringOrPatternKeyMap<String, WAFAppHttpAPIParam> toAppDefaultParams(Collection<DataFormat> defaultParamsData) throws WAFAgentException {
        try {
            StringOrPatternKeyMap<String, WAFAppHttpAPIParam> defaultParams = new StringOrPatternKeyMap<>();
            for (DataFormat defaultParamData : defaultParamsData) {
                WAFAppHttpAPIParam defaultParam = new WAFAppHttpAPIParam(agentProxy.getWAFApp(), defaultParamData);
                defaultParams.put(defaultParam.getName(), defaultParam.getNamePattern(), defaultParam);
            }
            return defaultParams;
        } catch (APIException | RuleException e) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
        }
    }

    /**
     * Same build and failure rule as toAppDefaultReqHeaders, applied to cookies.
     */
    protected StringOrPatternKeyMap<String, WAFAppHttpAPICookie> toAppDefaultCookies(Collection<DataFormat> defaultCookiesDataCollection) throws WAFAgentException {
        try {
            StringOrPatternKeyMap<String, WAFAppHttpAPICookie> defaultCookies = new StringOrPatternKeyMap<>();
            for (DataFormat defaultCookieData : defaultCookiesDataCollection) {
                WAFAppHttpAPICookie defaultCookie = new WAFAppHttpAPICookie(agentProxy.getWAFApp(), defaultCookieData);
                defaultCookies.put(defaultCookie.getName(), defaultCookie.getNamePattern(), defaultCookie);
            }
            return defaultCookies;
        } catch (APIException | RuleException e) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_INITIALIZATION_FAILED, e);
        }
    }

    /**
     * TYPE is upper-cased and mapped with valueOf outside the try, so a type with no matching
     * constant throws IllegalArgumentException and ends the load. A rule whose construction throws
     * RuleException or APIException is only logged with its raw data and skipped; for example
     * three records where the second fails give a two-entry map. Rules are keyed by name, later
     * duplicates replacing earlier ones.
     */
    protected Map<String, HttpAPIProtectionRule> toAppAPIProtections(DataFormatIterator apiProtections) {
        Map<String, HttpAPIProtectionRule> appApiProtectionRules = new HashMap<>();
        while (apiProtections.hasNext()) {
            DataFormat apiProtection = (DataFormat) apiProtections.next();
            HttpAPIProtectionRule.API_PROTECTION_TYPE type = HttpAPIProtectionRule.API_PROTECTION_TYPE.valueOf(StringUtil.toUpperCase(apiProtection.getString("TYPE")));
            try {
                HttpAPIProtectionRule apiProtectionRule = HttpAPIProtectionRule.getInstance(agentProxy.getWAFApp(), type, apiProtection);
                appApiProtectionRules.put(apiProtectionRule.getName(), apiProtectionRule);
            } catch (RuleException | APIException e) {
                LOGGER.log(Level.SEVERE, "Http API Protection Rule initialize failed with exception. API Protection Data: " + apiProtection.getOriginal(), e);
            }
        }
        return appApiProtectionRules;
    }

    /**
     * The template kind comes from each record's TYPE field and the map is keyed by template name;
     * the first failing record aborts with TEMPLATE_INITIALIZATION_FAILED.
     */
    protected Map<String, Template> toTemplate(Collection<DataFormat> templateDatas) throws WAFAgentException {
        Map<String, Template> templates = new HashMap<>();
        for (DataFormat templateData : templateDatas) {
            try {
                Template template = Template.getInstance(agentProxy.getWAFApp(), templateData.getString("TYPE"), templateData);
                templates.put(template.getTemplateName(), template);
            } catch (TemplateException e) {
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.TEMPLATE_INITIALIZATION_FAILED, e);
            }
        }
        return templates;
    }

    /**
     * Keeps the input's iteration order in an ArrayList and shares one rule engine across all
     * policies; exceptions reach the caller unwrapped, and getPolicies wraps them.
     */
    protected Collection<WAFProtectionPolicy> toPolicyDataFormatCollection(Collection<DataFormat> policyDatas) throws RuleException, PolicyException {
        Collection<WAFProtectionPolicy> policies = new ArrayList<>();
        RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
        for (DataFormat policyData : policyDatas) {
            WAFProtectionPolicy policy = new WAFProtectionPolicy(ruleEngineManager, policyData);
            policies.add(policy);
        }
        return policies;
    }

    /**
     * Each role record supplies its NAME and its FEATURE children, and each child's NAME and
     * OPERATION form one feature operation. Features are keyed by name, so a role listing
     * report/read and then report/write keeps only report/write. Roles with the same name
     * overwrite one another too.
     */
    protected Map<String, WAFRoleFeatureOperation> toRoleFeatureOperations(DataFormatIterator rolesIterator) {
        Map<String, WAFRoleFeatureOperation> roleFeatureOperations = new HashMap<>();
        while (rolesIterator.hasNext()) {
            DataFormat role = (DataFormat) rolesIterator.next();
            String roleName = role.getString("NAME");
            Collection<DataFormat> features = role.getAllChildAsFormat("FEATURE");
            Map<String, WAFFeatureOperation> featureOperationMap = new HashMap<>();
            for (DataFormat feature : features) {
                String featureName = feature.getString("NAME");
                String operationName = feature.getString("OPERATION");
                WAFFeatureOperation featureOperation = new WAFFeatureOperation(featureName, operationName);
                featureOperationMap.put(featureName, featureOperation);
            }
            roleFeatureOperations.put(roleName, new WAFRoleFeatureOperation(roleName, featureOperationMap));
        }
        return roleFeatureOperations;
    }

    /**
     * Empty in this class, so a call changes nothing unless a subclass overrides it; the same
     * holds for every other mutator below whose body is empty.
     */
    public void addAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {

    }

    public void updateAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {

    }

    public void removeAppConfiguration(WAFConfiguration configuration) throws WAFAgentException {

    }

    public void addPortalConfiguration(WAFConfiguration configuration) throws WAFAgentException {

    }

    public void updatePortalConfiguration(WAFConfiguration configuration) throws WAFAgentException {

    }

    public void removePortalConfiguration(WAFConfiguration configuration) throws WAFAgentException {

    }

    /**
     * Works on a map rebuilt from the store, not on the map the app holds, and then replaces the
     * app's map with it. A name already present among the stored regexes throws
     * APP_REGEX_ADD_FAILED; with no stored regexes a new map holding only this one is set.
     */
    public void addAppRegex(WAFRegex appRegex) throws WAFAgentException {
        String name = appRegex.getName();
        Map<String, WAFRegex> appRegexes = getAppRegex();
        if(appRegexes == null) {
        	appRegexes = new HashMap<>();
        }
        else if(appRegexes.containsKey(name)) {
        	LOGGER.log(Level.SEVERE, "Cannot add regex configuration as already exist. Configuration Name: {0}", name);
        	throw new WAFAgentException(WAFAgentErrorCode.APP_REGEX_ADD_FAILED);
        }
        appRegexes.put(name, appRegex);
        app.setAppRegex(appRegexes);
    }

    /**
     * Replaces an existing entry only: no stored regexes, or a name not among them, throws
     * APP_REGEX_UPDATE_FAILED before the app's map is touched.
     */
    public void updateAppRegex(WAFRegex appRegex) throws WAFAgentException {
        String name = appRegex.getName();
        Map<String, WAFRegex> appRegexes = getAppRegex();
        if(appRegexes == null) {
        	LOGGER.log(Level.SEVERE, "Cannot update app regex as app regexs are not available. regex Name: {0}", name);
         	throw new WAFAgentException(WAFAgentErrorCode.APP_REGEX_UPDATE_FAILED);
        }
        if(!appRegexes.containsKey(name)) {
        	LOGGER.log(Level.SEVERE, "Cannot update app regex, as could not find app regex to be update. regex Name: {0}", name);
         	throw new WAFAgentException(WAFAgentErrorCode.APP_REGEX_UPDATE_FAILED);
        }
        appRegexes.put(name, appRegex);
        app.setAppRegex(appRegexes);
    }

    /**
     * Failures reuse the update error code. The name is mapped to null rather than deleted, so the
     * map set on the app still contains the key, now with a null value.
     */
    public void removeAppRegex(WAFRegex appRegex) throws WAFAgentException {
        String name = appRegex.getName();
        Map<String, WAFRegex> appRegexes = getAppRegex();
        if(appRegexes == null) {
        	LOGGER.log(Level.SEVERE, "Cannot remove app regex as app regexs are not available. regex Name: {0}", name);
         	throw new WAFAgentException(WAFAgentErrorCode.APP_REGEX_UPDATE_FAILED);
        }
        if(!appRegexes.containsKey(name)) {
        	LOGGER.log(Level.SEVERE, "Cannot remove app regex, as could not find app regex to be removed. regex Name: {0}", name);
         	throw new WAFAgentException(WAFAgentErrorCode.APP_REGEX_UPDATE_FAILED);
        }
        appRegexes.put(name, null);
        app.setAppRegex(appRegexes);
    }

    /**
     * Starts from the store's app protection, or a blank AppProtection when there is none, and
     * fills the one slot named by the type key with the app or default rule found under the name
     * key (both lowercase keys). The cast must fit the slot or a ClassCastException is thrown. A
     * type outside the listed cases fills no slot, yet the store copy still replaces the app's
     * protection; a null type makes the String switch throw NullPointerException.
     */
    public void updateAppProtection(DataFormat data) throws WAFAgentException {
        AppProtection storedAppProtection = getAppProtection();
        if (storedAppProtection == null) {
            storedAppProtection = new AppProtection();
        }

        String type = data.getString("type");
        String name = data.getString("name");
        switch (type) {
            case "HSTS_PROTECTION":
                storedAppProtection.setHstsProtectionRule((HSTSAPIProtectionRule) app.getAppOrDefaultAPIProtectionRule(name));
                break;
            case "MATRIX_PARAM_PROTECTION":
                storedAppProtection.setMatrixParamProtectionRule((MatrixParamAPIProtectionRule) app.getAppOrDefaultAPIProtectionRule(name));
                break;
            case "METHOD_PROTECTION":
                storedAppProtection.setMethodProtectionRule((HttpMethodProtectionRule) app.getAppOrDefaultAPIProtectionRule(name));
                break;
            case "REMOTE_IP_PROTECTION":
                storedAppProtection.setRemoteIpProtectionRule((RemoteIPProtectionRule) app.getAppOrDefaultAPIProtectionRule(name));
                break;
            case "PATH_TRAVERSAL_PROTECTION":
                storedAppProtection.setPathTraversalProtection((PathTraversalProtection) app.getAppOrDefaultAPIProtectionRule(name));
                break;
            case "SQL_INJECTION_PROTECTION":
                storedAppProtection.setSQLInjectionProtection((HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(name));
                break;
            case "SSRF_PROTECTION":
                storedAppProtection.setSSRFProtection((HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(name));
                break;
            case "XSS_PROTECTION":
                storedAppProtection.setXSSProtection((HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(name));
                break;
            case "OS_COMMAND_INJECTION_PROTECTION":
                storedAppProtection.setOSCommandInjectionProtection((HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(name));
                break;
            case "CODE_INJECTION_PROTECTION":
                storedAppProtection.setCodeInjectionProtection((HttpAPIAttackProtection) app.getAppOrDefaultAPIProtectionRule(name));
                break;
        }
        app.setAppProtection(storedAppProtection);
    }

    /**
     * Stored under both name and pattern; no existence check is made before the put, unlike
     * addAppRegex.
     */
    public void addAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
        StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> appDefaultReqHeaders = getDefaultReqHeaders();
        if(appDefaultReqHeaders == null) {
        	appDefaultReqHeaders = new StringOrPatternKeyMap<>();
        }
        appDefaultReqHeaders.put(appRequestHeader.getName(), appRequestHeader.getNamePattern(), appRequestHeader);
        app.setDefaultRequestHeaders(appDefaultReqHeaders);
    }

    /**
     * Always throws UNSUPPORTED_OPERATION, as do the param and cookie update methods below.
     */
    public void updateAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
    	throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Removal is by name only. A missing stored map and a remove call that returns null both leave
     * removedAppRequestHeader null and throw APP_DEFAULT_REQ_HEADER_REMOVE_FAILED, before the app
     * is touched.
     */
    public void removeAppDefaultReqHeader(WAFAppHttpAPIRequestHeader appRequestHeader) throws WAFAgentException {
        StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> appDefaultReqHeaders = getDefaultReqHeaders();
        WAFAppHttpAPIRequestHeader removedAppRequestHeader = appDefaultReqHeaders == null ? null : appDefaultReqHeaders.remove(appRequestHeader.getName());
        if(removedAppRequestHeader == null) {
        	LOGGER.log(Level.SEVERE, "Cannot remove app default request header, as could not find app default request header to be removed. App Default Request Header Name: {0}", appRequestHeader.getName());
         	throw new WAFAgentException(WAFAgentErrorCode.APP_DEFAULT_REQ_HEADER_REMOVE_FAILED);
        }
        app.setDefaultRequestHeaders(appDefaultReqHeaders);
    }

    /**
     * Same pattern as addAppDefaultReqHeader, applied to params.
     */
    public void addAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
        StringOrPatternKeyMap<String, WAFAppHttpAPIParam> appDefaultParams = getDefaultParams();
        if(appDefaultParams == null) {
        	appDefaultParams = new StringOrPatternKeyMap<>();
        }
        appDefaultParams.put(appParam.getName(), appParam.getNamePattern(), appParam);
        app.setDefaultParams(appDefaultParams);
    }

    public void updateAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
    	throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Same by-name removal and failure rule as removeAppDefaultReqHeader, with
     * APP_DEFAULT_PARAM_REMOVE_FAILED.
     */
    public void removeAppDefaultParam(WAFAppHttpAPIParam appParam) throws WAFAgentException {
        StringOrPatternKeyMap<String, WAFAppHttpAPIParam> appDefaultParams = getDefaultParams();
        WAFAppHttpAPIParam removedAppParam = appDefaultParams == null ? null : appDefaultParams.remove(appParam.getName());
        if(removedAppParam == null) {
        	LOGGER.log(Level.SEVERE, "Cannot remove app default param, as could not find app default param to be removed. App Default Param Name: {0}", appParam.getName());
         	throw new WAFAgentException(WAFAgentErrorCode.APP_DEFAULT_PARAM_REMOVE_FAILED);
        }
        app.setDefaultParams(appDefaultParams);
    }

    /**
     * Same pattern as addAppDefaultReqHeader, applied to cookies.
     */
    public void addAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
        StringOrPatternKeyMap<String, WAFAppHttpAPICookie> appDefaultCookies = getDefaultCookies();
        if(appDefaultCookies == null) {
        	appDefaultCookies = new StringOrPatternKeyMap<>();
        }
        appDefaultCookies.put(appCookie.getName(), appCookie.getNamePattern(), appCookie);
        app.setDefaultCookies(appDefaultCookies);
    }

    public void updateAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
    	throw new WAFAgentException(GeneralErrorCode.UNSUPPORTED_OPERATION);
    }

    /**
     * Same by-name removal and failure rule as removeAppDefaultReqHeader, with
     * APP_DEFAULT_COOKIE_REMOVE_FAILED.
     */
    public void removeAppDefaultCookie(WAFAppHttpAPICookie appCookie) throws WAFAgentException {
        StringOrPatternKeyMap<String, WAFAppHttpAPICookie> appDefaultCookies = getDefaultCookies();
        WAFAppHttpAPICookie removedAppCookie = appDefaultCookies == null ? null : appDefaultCookies.remove(appCookie.getName());
        if(removedAppCookie == null) {
        	LOGGER.log(Level.SEVERE, "Cannot remove app default cookie, as could not find app default cookie to be removed. App Default Cookie Name: {0}", appCookie.getName());
         	throw new WAFAgentException(WAFAgentErrorCode.APP_DEFAULT_COOKIE_REMOVE_FAILED);
        }
        app.setDefaultCookies(appDefaultCookies);
    }
    
    /**
     * Unlike toAppAPIProtections, no TYPE is passed: the two-argument getInstance receives only
     * the app and the record. WAFAgentException is caught as well because getWAFApp declares it;
     * every failure is logged with the record's NAME and rethrown as APP_API_PROTECTION_ADD_FAILED
     * without the cause. A name already among the stored rules is refused.
     */
    public void addAppApiProtection(DataFormat protectionRuleData) throws WAFAgentException {
    	HttpAPIProtectionRule apiProtectionRule = null;
    	try {
			apiProtectionRule = HttpAPIProtectionRule.getInstance(getWAFApp(), protectionRuleData);
		} catch (RuleException | APIException | WAFAgentException e) {
			LOGGER.log(Level.SEVERE, "Cannot add app api protection : {0}, due to exception {1}", new Object[] {protectionRuleData.getString("NAME"),e.getMessage()});
         	throw new WAFAgentException(WAFAgentErrorCode.APP_API_PROTECTION_ADD_FAILED);
		}
        String name = apiProtectionRule.getName();
        Map<String, HttpAPIProtectionRule> apiProtectionRules = getAPIProtectionRules();
        if(apiProtectionRules == null) {
        	apiProtectionRules = new HashMap<>();
        }
        else if(apiProtectionRules.containsKey(name)) {
        	LOGGER.log(Level.SEVERE, "Cannot add api protections as already exist. API Protection Name: {0}", name);
        	throw new WAFAgentException(WAFAgentErrorCode.APP_API_PROTECTION_ADD_FAILED);
        }
        apiProtectionRules.put(name, apiProtectionRule);
        app.setAPIProtectionRule(apiProtectionRules);
    }
    
    /**
     * Acts as an upsert: there is no existence check, so an unknown name is added. After the rules
     * are set, the app's API configuration and app protection are reloaded from the store and
     * replace the current ones, and either can become null when the store holds none.
     */
    public void updateAppApiProtection(DataFormat protectionRuleData) throws WAFAgentException {
    	HttpAPIProtectionRule apiProtectionRule = null;
    	try {
			apiProtectionRule = HttpAPIProtectionRule.getInstance(getWAFApp(), protectionRuleData);
		} catch (RuleException | APIException | WAFAgentException e) {
			LOGGER.log(Level.SEVERE, "Cannot update app api protection : {0}, due to exception {1}", new Object[] {protectionRuleData.getString("NAME"),e.getMessage()});
         	throw new WAFAgentException(WAFAgentErrorCode.APP_API_PROTECTION_UPDATE_FAILED);
		}
        String name = apiProtectionRule.getName();
        Map<String, HttpAPIProtectionRule> apiProtectionRules = getAPIProtectionRules();
        if(apiProtectionRules == null) {
        	apiProtectionRules = new HashMap<>();
        }
        apiProtectionRules.put(name, apiProtectionRule);
        app.setAPIProtectionRule(apiProtectionRules);
        app.setAppAPIConfiguration(getAppAPIConfiguration());
        app.setAppProtection(getAppProtection());
    }
    
    /**
     * Needs only the record's NAME, not a built rule. No stored rules logs a warning and a name
     * not found logs a severe message; both throw APP_API_PROTECTION_REMOVE_FAILED. On success the
     * API configuration and app protection are reloaded from the store, as in
     * updateAppApiProtection.
     */
    public void removeAppApiProtection(DataFormat protectionRuleData) throws WAFAgentException {
        String name = protectionRuleData.getString("NAME");
        Map<String, HttpAPIProtectionRule> apiProtectionRules = getAPIProtectionRules();
        if(apiProtectionRules == null) {
        	LOGGER.log(Level.WARNING, "Cannot remove app api protection, as could not find app api protection to be removed. api protection Name: {0}", name);
         	throw new WAFAgentException(WAFAgentErrorCode.APP_API_PROTECTION_REMOVE_FAILED);
        }
        HttpAPIProtectionRule removedAPIProtectionRule = apiProtectionRules.remove(name);
        if(removedAPIProtectionRule == null) {
        	LOGGER.log(Level.SEVERE, "Cannot remove app api protection, as could not find app api protection to be removed. api protection Name: {0}", name);
         	throw new WAFAgentException(WAFAgentErrorCode.APP_API_PROTECTION_REMOVE_FAILED);
        }
        app.setAPIProtectionRule(apiProtectionRules);
        app.setAppAPIConfiguration(getAppAPIConfiguration());
        app.setAppProtection(getAppProtection());
    }

    /**
     * Starts from the store's API configuration or a new one, files the API under its protocol,
     * and only then sets the result on the app, so a failed add leaves the app's configuration as
     * it was.
     */
    public void addAppAPI(WAFAppAPI api) throws WAFAgentException {
        WAFAppAPIConfiguration appAPIConfiguration = getAppAPIConfiguration();
        if (appAPIConfiguration == null) {
            appAPIConfiguration = new WAFAppAPIConfiguration(agentProxy);
        }
        try {
            addAppAPI(appAPIConfiguration, api);
        } catch (APIException e) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_ADD_FAILED, e);
        }
        app.setAppAPIConfiguration(appAPIConfiguration);
    }

    /**
     * Swaps an existing API: it is found with getAPI in its protocol's configuration, removed, and
     * the new one added. Because the configuration is rebuilt from the store and set on the app
     * only at the end, any failure, including an addAPI that throws after the removal, leaves the
     * app's current configuration unchanged.
     */
    public void updateAppAPI(WAFAppAPI api) throws WAFAgentException {
        WAFAppAPIConfiguration appAPIConfiguration = getAppAPIConfiguration();
        if (appAPIConfiguration == null) {
            LOGGER.log(Level.SEVERE, "Cannot update app api as app api are not available.");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_UPDATE_FAILED);
        }
        WAFAppAPIConfiguration apiConfiguration = appAPIConfiguration.getInstance(agentProxy, api.getProtocol());
        try {
            WAFAppAPI existingAppAPI = apiConfiguration.getAPI(api);
            if (existingAppAPI == null) {
                LOGGER.log(Level.SEVERE, "Cannot update app api, as could not find app api to be updated.");
                throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_UPDATE_FAILED);
            }
            apiConfiguration.removeAPI(existingAppAPI);
            apiConfiguration.addAPI(api);
        } catch (APIException e) {
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_UPDATE_FAILED, e);
        }
        app.setAppAPIConfiguration(appAPIConfiguration);
    }

    /**
     * Same lookup as updateAppAPI; a missing configuration or a missing API throws
     * APP_API_REMOVE_FAILED before anything is set on the app.
     */
    public void removeAppAPI(WAFAppAPI api) throws WAFAgentException {
        WAFAppAPIConfiguration appAPIConfiguration = getAppAPIConfiguration();
        if (appAPIConfiguration == null) {
            LOGGER.log(Level.SEVERE, "Cannot remove app api as app api are not available.");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_REMOVE_FAILED);
        }
        WAFAppAPIConfiguration apiConfiguration = appAPIConfiguration.getInstance(agentProxy, api.getProtocol());
        WAFAppAPI existingAppAPI = apiConfiguration.getAPI(api);
        if (existingAppAPI == null) {
            LOGGER.log(Level.SEVERE, "Cannot remove app api, as could not find app api to be removed.");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_API_REMOVE_FAILED);
        }
        apiConfiguration.removeAPI(existingAppAPI);
        app.setAppAPIConfiguration(appAPIConfiguration);
    }

    public void addPolicy(WAFProtectionPolicy policy) throws WAFAgentException {
    }

    public void updatePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
    }

    public void removePolicy(WAFProtectionPolicy policy) throws WAFAgentException {
    }

    public void addPolicyRule(DataFormat ruleData) throws WAFAgentException {
    }

    public void updatePolicyRule(DataFormat ruleData) throws WAFAgentException {
    }

    public void removePolicyRule(DataFormat ruleData) throws WAFAgentException {
    }

    public void addAppIPGroup(DataFormat data) throws WAFAgentException {

    }

    public void updateAppIPGroup(DataFormat data) throws WAFAgentException {

    }

    public void removeAppIPGroup(DataFormat data) throws WAFAgentException {

    }

    public void addAppIPConfig(DataFormat ipConfigData) throws WAFAgentException {
    }

    public void updateAppIPConfig(DataFormat ipConfigData) throws WAFAgentException {
    }

    public void removeAppIPConfig(DataFormat ipConfigData) throws WAFAgentException {
    }

    public void addAppWhitelistIP(DataFormat whitelistIPData) throws WAFAgentException {
    }

    public void updateAppWhitelistIP(DataFormat whitelistIPData) throws WAFAgentException {
    }

    public void removeAppWhitelistIp(DataFormat whitelistIPData) throws WAFAgentException {
    }

    public void addAppIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
    }

    public void updateAppIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
    }

    public void removeAppIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
    }

    public void addAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
    }

    public void updateAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
    }

    public void removeAppUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
    }
    
    public void addPortalIPGroup(DataFormat data) throws WAFAgentException {

    }

    public void updatePortalIPGroup(DataFormat data) throws WAFAgentException {

    }

    public void removePortalIPGroup(DataFormat data) throws WAFAgentException {

    }

    public void addPortalIPConfig(DataFormat ipConfigData) throws WAFAgentException {
    }

    public void updatePortalIPConfig(DataFormat ipConfigData) throws WAFAgentException {
    }

    public void removePortalIPConfig(DataFormat ipConfigData) throws WAFAgentException {
    }

    public void addPortalWhitelistIP(DataFormat whitelistIPData) throws WAFAgentException {
    }

    public void updatePortalWhitelistIP(DataFormat whitelistIPData) throws WAFAgentException {
    }

    public void removePortalWhitelistIp(DataFormat whitelistIPData) throws WAFAgentException {
    }

    public void addPortalIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
    }

    public void updatePortalIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
    }

    public void removePortalIPThreatActor(DataFormat ipThreatActorData) throws WAFAgentException {
    }

    public void addPortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
    }

    public void updatePortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
    }

    public void removePortalUserThreatActor(DataFormat userThreatActorData) throws WAFAgentException {
    }
}
