/*
 * Models one application API as a name and a protocol, with optional protection rules, feature,
 * operation and collections of DB, disk file and API resource accesses. An instance is built
 * either from a protocol and name, or from a DataFormat record read in a fixed order: name and
 * protocol, then the discovery flag, then the authentication and authorization rules resolved
 * through the owning WAFApp, then feature, operation, id and discovery time. getData writes the
 * state back into a new DataFormat and leaves out fields that are null or still -1. The static
 * getInstance reads PROTOCOL first and builds a WAFAppHttpAPI for HTTP and this class for any
 * other protocol.
 */
package com.zoho.waf.api;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.resource.AppResource;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.api.resourceaccess.AppAPIResourceAccess;
import com.zoho.waf.api.resourceaccess.DBResourceAccess;
import com.zoho.waf.api.resourceaccess.DiskFileResourceAccess;
import com.zoho.waf.api.resourceaccess.ResourceAccessCollection;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class contains the common configuration for Application API's.
 */
public class WAFAppAPI implements DataFormattable {
    private static final Logger LOGGER = Logger.getLogger(WAFAppAPI.class.getName());
    /**
     * Record keys; the constructor reads rule names from AUTHENTICATION and AUTHORIZATION, while
     * getData writes them under AUTHENTICATION_RULE_NAME and AUTHORIZATION_RULE_NAME.
     */
    public static final String APP_API_AUTO_ID = "APP_API_AUTO_ID";
    public static final String NAME = "NAME";
    public static final String PROTOCOL = "PROTOCOL";
    public static final String RESOURCE_ACCESS_DISCOVERY_ENABLED = "RESOURCE_ACCESS_DISCOVERY_ENABLED";
    public static final String RESOURCE_ACCESS = "RESOURCE_ACCESS";
    public static final String AUTHENTICATION_RULE_NAME = "AUTHENTICATION_RULE_NAME";
    public static final String AUTHORIZATION_RULE_NAME = "AUTHORIZATION_RULE_NAME";
    public static final String AUTHENTICATION = "AUTHENTICATION";
    public static final String AUTHORIZATION = "AUTHORIZATION";
    public static final String REMOTE_IP = "REMOTE_IP";
    public static final String LAST_DISCOVERED_TIME = "LAST_DISCOVERED_TIME";
    public static final String FEATURE = "FEATURE";
    public static final String OPERATION = "OPERATION";

    /**
     * WAFApp reference
     */
    protected final WAFApp app;
    /**
     * Name of the API.
     */
    protected String name;
    /**
     * Protocol of the API.
     */
    private APIDefinition.PROTOCOL protocol;
    /**
     * Agent server app api auto id.
     */
    private long apiAutoId = -1;
    /**
     * Authentication rule configured for Resource.
     */
    private AuthenticationRule authenticationRule;

    /**
     * Name used to look up the authentication rule; it is kept even when the lookup finds nothing,
     * so getData still writes it while authenticationRule stays null.
     */
    private String authenticationRuleName;
    /**
     * Authorization rule configured for Resource.
     */
    private AuthorizationRule authorizationRule;
    /**
     * Same as authenticationRuleName, for the authorization rule.
     */
    private String authorizationRuleName;

    /**
     * Set only by the DataFormat constructor, as is operation; getData writes each only when it is
     * non-null.
     */
    private String feature;

    private String operation;

    /**
     * last discovered time in milliseconds.
     */
    private long lastDiscoveredTime = -1;

    /**
     * Resource access discovery enable or not
     */
    protected boolean resourceAccessDiscoveryEnabled = true;
    /**
     * Details about the DB Resources accessed by the API.
     */
    protected ResourceAccessCollection<DBResourceAccess> dbResourceAccesses;

    /**
     * Details about the Disk File Resource accessed by the API.
     */
    protected ResourceAccessCollection<DiskFileResourceAccess> diskFileResourceAccesses;
    /**
     * Details about the AppAPI Resource accessed by the API.
     */
    protected ResourceAccessCollection<AppAPIResourceAccess> appAPIResourceAccesses;


    /**
     * Creates an API with the given protocol and name.
     *
     * @param app      WAFApp instance.
     * @param protocol API protocol.
     * @param name     name.
     */
    public WAFAppAPI(WAFApp app, APIDefinition.PROTOCOL protocol, String name) {
        // Id and discovery time stay at -1, which getData treats as unset, and discovery stays
        // enabled.
        this.app = app;
        this.protocol = protocol;
        this.name = name;
    }

    /**
     * Constructor is used to get WAFAppAPI from Data Format
     *
     * @param app  WAFApp insatnce.
     * @param data Data Format Instance
     */
    public WAFAppAPI(WAFApp app, DataFormat data) throws RuleException, APIException {
        // app is assigned first because initProtectionRule below resolves rule names through it.
        this.app = app;
        this.name = data.getString(NAME);
        String protocolAsString = data.getString(PROTOCOL);
        // The stored text is upper-cased before valueOf, so "http" maps to HTTP; a name with no
        // matching constant makes valueOf throw IllegalArgumentException.
        this.protocol = APIDefinition.PROTOCOL.valueOf(StringUtil.toUpperCase(protocolAsString));
        initResourceAccess(data);
        initProtectionRule(data);
        this.feature = data.getString(FEATURE);
        this.operation = data.getString(OPERATION);
        this.apiAutoId = WAFCommonUtil.toLong(data.get(APP_API_AUTO_ID));
        this.lastDiscoveredTime = WAFCommonUtil.toLong(data.get(LAST_DISCOVERED_TIME));
    }

    /**
     * Creates an API from an API definition, with resource access discovery disabled.
     *
     * @param app           WAFApp insatnce.
     * @param protocol      Protocol of the API.
     * @param apiDefinition APIDefinition instance.
     */
    public WAFAppAPI(WAFApp app, APIDefinition.PROTOCOL protocol, APIDefinition apiDefinition) {
        // Discovery is switched off for APIs built this way; name stays null and the id and
        // discovery time stay at -1.
        this.app = app;
        this.protocol = protocol;
        this.resourceAccessDiscoveryEnabled = false;
    }

    /**
     * Takes the flag either as a Boolean or as a String given to Boolean.parseBoolean, so "true"
     * in any letter case enables it and any other string disables it. When the key is absent the
     * default of true stays. A value of any other type fails the String cast with
     * ClassCastException.
     */
    private void initResourceAccess(DataFormat data) {
        Object resourceAccessDiscoveryEnabled = data.get(RESOURCE_ACCESS_DISCOVERY_ENABLED);
        if (resourceAccessDiscoveryEnabled != null) {
            this.resourceAccessDiscoveryEnabled = resourceAccessDiscoveryEnabled instanceof Boolean ? (boolean) resourceAccessDiscoveryEnabled : Boolean.parseBoolean((String) resourceAccessDiscoveryEnabled);
        }
    }

    /**
     * A missing name or an unknown rule leaves that rule null. The casts require the app to return
     * an AuthenticationRule for the first name and an AuthorizationRule for the second; any other
     * type throws ClassCastException.
     */
    protected void initProtectionRule(DataFormat data) throws APIException {
        this.authenticationRuleName = data.getString(AUTHENTICATION);
        setAuthenticationRule((AuthenticationRule) getAPIProtectionRule(this.authenticationRuleName));
        this.authorizationRuleName = data.getString(AUTHORIZATION);
        setAuthorizationRule((AuthorizationRule) getAPIProtectionRule(this.authorizationRuleName));
    }

    /**
     * Get Application/Default API Protection Rule
     *
     * @param protectionRuleName Protection Rule Name
     * @return HttpAPIProtectionRule Instance
     */
    protected HttpAPIProtectionRule getAPIProtectionRule(String protectionRuleName) throws APIException {
        // No name means no rule is configured, so there is no lookup and nothing is logged.
        if (protectionRuleName == null) {
            return null;
        }
        // A miss is only logged at SEVERE, not thrown, so the API is still created without that
        // rule.
        HttpAPIProtectionRule httpAPIProtectionRule = app.getAppOrDefaultAPIProtectionRule(protectionRuleName);
        if (httpAPIProtectionRule == null) {
            LOGGER.log(Level.SEVERE, "protection rule with name : {0} not found in app", protectionRuleName);
        }
        return httpAPIProtectionRule;
    }

    /**
     * Returns -1 until the id is loaded from a record.
     */
    public long getAPIId() {
        return apiAutoId;
    }

    public String getName() {
        return name;
    }

    public APIDefinition.PROTOCOL getProtocol() {
        return protocol;
    }

    public String getProtocolAsString() {
        // Throws NullPointerException if the API was built with a null protocol.
        return this.protocol.name();
    }

    public boolean isResourceAccessDiscoveryEnabled() {
        return resourceAccessDiscoveryEnabled;
    }

    public long getLastDiscoveredTime() {
        return lastDiscoveredTime;
    }

    public void setLastDiscoveredTime(long discoveredTime) {
        this.lastDiscoveredTime = discoveredTime;
    }

    public void setDBResourceAccesses(ResourceAccessCollection<DBResourceAccess> dbResourceAccesses) {
        this.dbResourceAccesses = dbResourceAccesses;
    }

    /**
     * Creates the DB collection on the first add, so getDBResourceAccesses returns null until a
     * set or add call has been made.
     */
    public void addDBResourceAccess(DBResourceAccess dbAccess) {
        if (dbResourceAccesses == null) {
            dbResourceAccesses = new ResourceAccessCollection<>(AppResource.RESOURCE_TYPE.DB);
        }
        dbResourceAccesses.add(dbAccess);
    }

    public ResourceAccessCollection<DBResourceAccess> getDBResourceAccesses() {
        return dbResourceAccesses;
    }

    public void setDiskFileResourceAccesses(ResourceAccessCollection<DiskFileResourceAccess> diskFileResourceAccesses) {
        this.diskFileResourceAccesses = diskFileResourceAccesses;
    }

    /**
     * The file collection is created lazily like the DB one, with type FILE.
     */
    public void addDiskFileResourceAccess(DiskFileResourceAccess diskFileAccess) {
        if (diskFileResourceAccesses == null) {
            diskFileResourceAccesses = new ResourceAccessCollection<>(AppResource.RESOURCE_TYPE.FILE);
        }
        diskFileResourceAccesses.add(diskFileAccess);
    }

    public ResourceAccessCollection<DiskFileResourceAccess> getDiskFileResourceAccesses() {
        return diskFileResourceAccesses;
    }

    public void setAppAPIResourceAccesses(ResourceAccessCollection<AppAPIResourceAccess> appAPIResourceAccesses) {
        this.appAPIResourceAccesses = appAPIResourceAccesses;
    }

    /**
     * The API collection is created lazily with type API.
     */
    public void addAppAPIResourceAccesss(AppAPIResourceAccess appAPIResourceAccess) {
        if (appAPIResourceAccesses == null) {
            appAPIResourceAccesses = new ResourceAccessCollection<>(AppResource.RESOURCE_TYPE.API);
        }
        appAPIResourceAccesses.add(appAPIResourceAccess);
    }

    public ResourceAccessCollection<AppAPIResourceAccess> getAppAPIResourceAccesses() {
        return appAPIResourceAccesses;
    }

    public AuthenticationRule getAuthenticationRule() {
        return authenticationRule;
    }

    public AuthorizationRule getAuthorizationRule() {
        return authorizationRule;
    }

    private void setAuthenticationRule(AuthenticationRule authenticationRule) {
        this.authenticationRule = authenticationRule;
    }

    private void setAuthorizationRule(AuthorizationRule authorizationRule) {
        this.authorizationRule = authorizationRule;
    }

    public String getAuthenticationRuleName() {
        return authenticationRuleName;
    }

    public String getAuthorizationRuleName() {
        return authorizationRuleName;
    }

    public String getFeature() {
        return feature;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Name, protocol and the discovery flag are always written; the rest only when set. A null
     * protocol therefore throws NullPointerException here.
     */
    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        // Example: an API built with the (app, protocol, name) constructor yields a record holding
        // only NAME, PROTOCOL and RESOURCE_ACCESS_DISCOVERY_ENABLED=true.
        if(getAPIId() != -1) {
            data.put(APP_API_AUTO_ID, getAPIId());
        }
        data.put(NAME, getName());
        data.put(PROTOCOL, getProtocol().name());
        data.put(RESOURCE_ACCESS_DISCOVERY_ENABLED, isResourceAccessDiscoveryEnabled());
        if(this.authenticationRuleName != null){
            data.put(AUTHENTICATION_RULE_NAME, getAuthenticationRuleName());
        }
        if(this.authorizationRuleName != null) {
            data.put(AUTHORIZATION_RULE_NAME, getAuthorizationRuleName());
        }
        if (getFeature() != null) {
            data.put(FEATURE, getFeature());
        }
        if (getOperation() != null) {
            data.put(OPERATION,getOperation());
        }
        if (getLastDiscoveredTime() != -1) {
            data.put(LAST_DISCOVERED_TIME, getLastDiscoveredTime());
        }
        return data;
    }

    /**
     * Builds an API from a stored record. A missing PROTOCOL is logged together with the raw
     * record and reported as INVALID_PROTOCOL; a value with no matching constant makes valueOf
     * throw IllegalArgumentException.
     */
    public static WAFAppAPI getInstance(WAFApp app, DataFormat ro) throws RuleException, APIException {
        String protocolAsString = ro.getString(PROTOCOL);
        if(protocolAsString != null) {
            APIDefinition.PROTOCOL protocol = APIDefinition.PROTOCOL.valueOf(StringUtil.toUpperCase(protocolAsString));
            return getInstance(app, protocol, ro);
        }else{
            LOGGER.log(Level.SEVERE,"Protocol not found for API: {0}",ro.getOriginal());
            throw new APIException(APIErrorCode.INVALID_PROTOCOL);
        }

    }

    private static WAFAppAPI getInstance(WAFApp app, APIDefinition.PROTOCOL protocol, DataFormat ro) throws RuleException, APIException {
        // Only HTTP has a dedicated subclass; every other protocol falls back to this class, which
        // reads the same record fields.
        switch (protocol){
            case HTTP:
                return new WAFAppHttpAPI(app,ro);
            default:
                return new WAFAppAPI(app,ro);
        }
    }
}
