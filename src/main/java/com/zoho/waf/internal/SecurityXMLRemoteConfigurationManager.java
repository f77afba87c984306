/*
 * Remote configuration manager that lets the base class apply API and protection changes first,
 * then mirrors them into the V0 agent when one is attached. Single APIs are added, updated or
 * removed one at a time. Protection changes instead rebuild the V0 agent's whole HTTP API
 * configuration from the app. Until the filter sets a V0 agent, each change reaches only the base
 * class.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFRemoteConfigurationManager;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.util.format.DataFormat;

class SecurityXMLRemoteConfigurationManager extends WAFRemoteConfigurationManager {

	/**
	 * The same object passed to super as the proxy, kept with its own type so getAgentV0 can be
	 * called.
	 */
	private SecurityFilterProperties securityFilterProperties;

	public SecurityXMLRemoteConfigurationManager(SecurityFilterProperties securityFilterProperties, WAFLocalCacheStore localCacheStore) throws WAFAgentException {
		super(securityFilterProperties, localCacheStore);
		this.securityFilterProperties = securityFilterProperties;
	}

	@Override
	public void addAppAPI(WAFAppAPI appAPI) throws WAFAgentException {
		// The base manager applies the change before the V0 agent is updated.
		super.addAppAPI(appAPI);
		if (securityFilterProperties.getAgentV0() != null) {
			// The cast requires the API to be an HTTP API; any other kind throws
			// ClassCastException.
			securityFilterProperties.getAgentV0().setAppAPI((WAFAppHttpAPI) appAPI);
		}
	}

	@Override
	public void updateAppAPI(WAFAppAPI appAPI) throws WAFAgentException {
		super.updateAppAPI(appAPI);
		if (securityFilterProperties.getAgentV0() != null) {
			securityFilterProperties.getAgentV0().setAppAPI((WAFAppHttpAPI) appAPI);
		}
	}

	@Override
	public void removeAppAPI(WAFAppAPI appAPI) throws WAFAgentException {
		super.removeAppAPI(appAPI);
		if (securityFilterProperties.getAgentV0() != null) {
			securityFilterProperties.getAgentV0().removeAppAPI((WAFAppHttpAPI) appAPI);
		}
	}

	@Override
	public void updateAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
		super.updateAppApiProtection(apiProtectionRuleData);
		reinitHttpAPIConfiguration();
	}

	@Override
	public void removeAppApiProtection(DataFormat apiProtectionRuleData) throws WAFAgentException {
		super.removeAppApiProtection(apiProtectionRuleData);
		reinitHttpAPIConfiguration();
	}

	private void reinitHttpAPIConfiguration() throws WAFAgentException {
		if (securityFilterProperties.getAgentV0() != null) {
			WAFAppAPIConfiguration appAPIConfiguration = getWAFApp().getAppAPIConfiguration();
			if (appAPIConfiguration != null) {
				WAFAppHttpAPIConfiguration httpAPIConfiguration = (WAFAppHttpAPIConfiguration)appAPIConfiguration.getInstance(agentProxy, APIDefinition.PROTOCOL.HTTP);
				// Same check as SecurityFilter.initWAFAgentV0: if the app has no HTTP APIs, the V0
				// agent's configuration is left as it was.
				if (httpAPIConfiguration != null && !httpAPIConfiguration.getAPIs().isEmpty()) {
					securityFilterProperties.getAgentV0().reInitHttpAPIConfiguration(httpAPIConfiguration);
				}
			}
		}
	}

}
