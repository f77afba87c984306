/*
 * Loads agent settings from a Properties object, a given file path or the default WAF properties
 * file, then checks that the portal ID and app name are set. Each constructor ends in
 * initProperties(), which uses the passed object when there is one and otherwise reads the file.
 * Setters for optional values ignore null or out-of-range input, so those fields keep their
 * earlier values. When the config source is REMOTE, an IntraDCSystemAuthenticator is built from
 * the app name and the intra-DC key; for other sources getAgentAuthenticator returns null.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.ConfigLocationUtil;
import com.zoho.waf.util.FileUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.constant.AgentConfigurationConstant;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAgentConfigurationImpl implements WAFAgentConfiguration {

    private static final Logger LOGGER = Logger.getLogger(WAFAgentConfigurationImpl.class.getName());

    /**
     * Configuration source given to the Object constructor; when it is non-null it is used instead
     * of reading a file.
     */
    protected Object object;

    protected String appName;
    protected String portalID;
    private Properties properties;
    private String wafPropertiesLocation;
    private String wafServerHost;
    /**
     * -1 marks an unset port; getAgentPort returns it as is, not the interface default.
     */
    private int agentPort = -1;
    private String agentConfigLocation;
    private String agentConfigCache;
    /**
     * Null when waf.config.source is absent; getWAFConfigSource then returns null, not LOCAL.
     */
    private AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE wafConfigSource;
    private String intraDCSystemAuthKey;
    private AgentAuthenticator agentAuthenticator;

    public WAFAgentConfigurationImpl(Object object) throws WAFAgentException {
        this.object = object;
        initProperties();
    }

    public WAFAgentConfigurationImpl(String wafPropertiesFilePath) throws WAFAgentException{
        this.wafPropertiesLocation = wafPropertiesFilePath;
        initProperties();
    }

    public WAFAgentConfigurationImpl() throws WAFAgentException{
        initProperties();
    }

    private void initProperties() throws WAFAgentException {
        // Subclasses can override initProperties(Object) to accept other input; validation and
        // authenticator setup still run after it.
        if(object != null){
            initProperties(object);
        }else{
            initProperties(getDefaultProperties());
        }
        validateProperties();
        // Must come after loading, so that the app name and the key are already set.
        if(getWAFConfigSource() == AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE.REMOTE) {
            this.agentAuthenticator = new IntraDCSystemAuthenticator(getAppName(), this.intraDCSystemAuthKey);
        }
    }

    protected void initProperties(Object object) throws WAFAgentException{
        // The object must be a Properties instance, or the cast throws ClassCastException. Keys
        // that are missing come back null and are handled by the setters.
        properties = (Properties) object;
        appName = properties.getProperty("waf.app.name");
        portalID = properties.getProperty("waf.portal.id");
        setWafServerHost(properties.getProperty("waf.server.host"));
        // setAgentPort keeps the current value, -1 on first load, for any result of 0 or less.
        setAgentPort(WAFCommonUtil.toInt(properties.getProperty("waf.agent.port")));
        setWafConfigSource(properties.getProperty("waf.config.source"));
        setAgentConfigLocation(properties.getProperty("waf.config.location"));
        setAgentConfigCache(properties.getProperty("waf.config.cache"));
        setIntraDCSystemAuthKey(properties.getProperty("waf.agent.authenticator.systemauth.intradc.privatekey"));
    }

    /**
     * Initialize properties from file
     * @return properties
     * @throws WAFAgentException
     */
    private Properties getDefaultProperties() throws WAFAgentException{
        File wafPropertiesFile;

        // With no path given, the default file's absolute path is stored, so the log message and
        // the loader use the same location.
        if (wafPropertiesLocation == null) {
            wafPropertiesFile = ConfigLocationUtil.getDefaultWAFPropertiesFile();
            wafPropertiesLocation = wafPropertiesFile.getAbsolutePath();
        } else {
            wafPropertiesFile = new File(wafPropertiesLocation);
        }

        // A missing file is logged and raised as AGENT_CONFIGURATION_NOT_EXISTS instead of
        // yielding empty properties.
        if (!wafPropertiesFile.exists()) {
            LOGGER.log(Level.SEVERE, "WAF properties not found. Configured file location: {0}", wafPropertiesLocation);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_CONFIGURATION_NOT_EXISTS);
        }

        return WAFCommonUtil.convertFileAsProperties(wafPropertiesLocation);
    }

    /**
     * methods to validate the loaded properties
     * @throws WAFAgentException
     */
    protected void validateProperties() throws WAFAgentException{
        // Portal ID is checked before app name, so when both are missing the error is
        // PORTAL_NOT_CONFIGURED.
        if (this.getPortalID() == null) {
            LOGGER.log(Level.SEVERE, "Portal ID is Null");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.PORTAL_NOT_CONFIGURED);
        }
        if (this.getAppName() == null) {
            LOGGER.log(Level.SEVERE, "App is null");
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.APP_NOT_CONFIGURED);
        }
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getPortalID() {
        return portalID;
    }

    protected void setWafServerHost(String wafServerHost){
        if(wafServerHost != null){
            this.wafServerHost = wafServerHost;
        }
    }

    @Override
    public String getWAFServerHost() {
        // Returns null when waf.server.host was not set, not the interface default.
        return wafServerHost;
    }

    protected void setAgentPort(int agentPort){
        // Example: a parsed port of 9090 is stored, while 0 or -5 leave the previous value.
        if(agentPort > 0){
            this.agentPort = agentPort;
        }
    }

    @Override
    public int getAgentPort(){
        return agentPort;
    }

    protected void setWafConfigSource(String source){
        if(source != null){
            // Enum valueOf is case-sensitive and throws IllegalArgumentException for any name that
            // is not one of the enum's constants.
            wafConfigSource = AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE.valueOf(source);
        }
    }

    @Override
    public AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE getWAFConfigSource() {
        return wafConfigSource;
    }

    @Override
    public String getAgentConfigLocation() {
        return this.agentConfigLocation;
    }

    protected void setAgentConfigLocation(String agentConfigLocation){
        if(agentConfigLocation != null){
            this.agentConfigLocation = agentConfigLocation;
        }
    }

    @Override
    public String getAgentConfigCache() {
        // An unset cache, including one configured as ${home} in any letter case, resolves to the
        // user home directory on each call.
        if (this.agentConfigCache == null) {
            return FileUtil.getUserHomeDir();
        }
        return this.agentConfigCache;
    }

    protected void setAgentConfigCache(String agentConfigCache){
        if(agentConfigCache != null && !"${home}".equalsIgnoreCase(agentConfigCache)){
            this.agentConfigCache = agentConfigCache;
        }
    }

    protected void setIntraDCSystemAuthKey(String systemAuthKey){
        // Stored even when null, unlike the other setters.
        this.intraDCSystemAuthKey = systemAuthKey;
    }

    @Override
    public AgentAuthenticator getAgentAuthenticator(){
        return agentAuthenticator;
    }
}
