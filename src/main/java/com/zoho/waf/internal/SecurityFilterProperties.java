/*
 * Agent proxy that supplies its own milestone and the local and remote configuration managers the
 * base proxy asks for. It also holds the optional WAFAgentV0 that the filter sets. The remote
 * manager receives this same instance, so once the V0 agent is set, API changes reach it.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.WAFAgentMilestone;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFLocalConfigurationManager;
import com.zoho.waf.agent.WAFRemoteConfigurationManager;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;

public class SecurityFilterProperties extends WAFAgentProxy {

	private WAFAgentV0 agentV0;

	public SecurityFilterProperties(WAFAgentConfiguration agentConfig) throws WAFAgentException {
		super(agentConfig);
	}

	/**
	 * Package-private; SecurityFilter calls it once, after checking that no agent is set yet.
	 */
	void setAgentV0(WAFAgentV0 agentV0) {
		this.agentV0 = agentV0;
	}

	public WAFAgentV0 getAgentV0() {
		return agentV0;
	}

	@Override
	public WAFAgentMilestone initWAFAgentMilestone() {
		return new ZohoFWMilestone();
	}

	@Override
	protected WAFLocalConfigurationManager newLocalConfigurationManager() throws WAFAgentException {
		return new SecurityXMLLocalConfigurationManager(this);
	}

	@Override
	protected WAFRemoteConfigurationManager newRemoteConfigurationManager(WAFLocalCacheStore localCacheStore)
			throws WAFAgentException {
		return new SecurityXMLRemoteConfigurationManager(this, localCacheStore);
	}

}
