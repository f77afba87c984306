/*
 * Keeps a registry of WAFAppAPI objects tied to one WAFAgentProxy, plus a map of nested
 * configurations keyed by protocol name. getInstance creates the nested configuration for a
 * protocol on first request and caches it, using WAFAppHttpAPIConfiguration for HTTP, so later
 * calls with the same protocol return that same object. addAPI keeps the registry free of
 * duplicates by throwing DUPLICATE_APP_API.
 */
package com.zoho.waf.api;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.error.APIErrorCode;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.type.HttpAPIDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAppAPIConfiguration {
    private static final Logger LOGGER = Logger.getLogger(WAFAppAPIConfiguration.class.getName());
    /**
     * Configuration per API protocol name.
     */
    private Map<String, WAFAppAPIConfiguration> protocolVsConfiguration = new HashMap<>();
    /**
     * Duplicate detection here depends on the equals and hashCode of the WAFAppAPI objects.
     */
    private Set<WAFAppAPI> configurations = new HashSet<>();
    private WAFAgentProxy agent;

    public WAFAppAPIConfiguration(WAFAgentProxy agentProxy) {
        this.agent = agentProxy;
    }

    public WAFAgentProxy getWAFAgent() {
        return agent;
    }

    /**
     * A duplicate is an API equal to one already stored; it is logged at WARNING and rejected, and
     * the set is left unchanged.
     */
    public void addAPI(WAFAppAPI api) throws APIException {
        if (!configurations.contains(api)) {
            configurations.add(api);
        } else {
            LOGGER.log(Level.WARNING, "App API: {0} already Initialized so Duplicate API Initialization is not allowed", api.getName());
            throw new APIException(APIErrorCode.DUPLICATE_APP_API);
        }
    }

    public void removeAPI(WAFAppAPI api) {
        configurations.remove(api);
    }

    /**
     * Scans the set and returns the stored instance equal to the argument, which may be a
     * different object; returns null when none matches.
     */
    public WAFAppAPI getAPI(WAFAppAPI api) {
        return configurations.stream().filter(storedAPI -> storedAPI.equals(api)).findFirst().orElse(null);
    }

    public WAFAppAPI getAPI(Object key) throws APIException {
        return null;
    }

    /**
     * Both getAPIs and getConfigurations return the live set, so changes made by a caller alter
     * the registry.
     */
    public Collection<WAFAppAPI> getAPIs() {
        return configurations;
    }

    public WAFAppAPIConfiguration getProtocolConfiguration(APIDefinition.PROTOCOL protocol) {
        return protocolVsConfiguration.get(protocol.name());
    }

    public Map<String, WAFAppAPIConfiguration> getProtocolConfiguration() {
        return protocolVsConfiguration;
    }

    public Collection<WAFAppAPI> getConfigurations() {
        return configurations;
    }

    /**
     * The agentProxy argument is used only when a new entry is created, so a later call with
     * another proxy still receives the first one cached for that protocol.
     */
    public WAFAppAPIConfiguration getInstance(WAFAgentProxy agentProxy, APIDefinition.PROTOCOL protocol) {
        WAFAppAPIConfiguration config = protocolVsConfiguration.get(protocol.name());
        if (config == null) {
            if (protocol == APIDefinition.PROTOCOL.HTTP) {
                config = new WAFAppHttpAPIConfiguration(agentProxy);
            } else {
                config = new WAFAppAPIConfiguration(agentProxy);
            }
            protocolVsConfiguration.put(protocol.name(), config);
        }
        return config;
    }

    public void handleAPINotFound(HttpAPIDefinition apiDefinition) throws APIValidationException, APIException {
    }
}
