/*
 * Configuration manager backed by a local store built from the agent proxy; it never reinitializes
 * and uses the default app protection when none is given.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalConfigStore;

public class WAFLocalConfigurationManager extends WAFConfigurationManager
{
	protected WAFLocalConfigurationManager(WAFAgentProxy agentProxy) throws WAFAgentException
	{
		super(agentProxy, new WAFLocalConfigStore(agentProxy));
	}

	@Override
	public boolean reInitialize() throws WAFAgentException
	{
		return false;
	}
	
	@Override
	protected void initAppProtection(AppProtection appProtection) throws WAFAgentException
	{
		// A null protection goes to the default path instead of the superclass.
		if(appProtection != null)
		{
			super.initAppProtection(appProtection);
		}
		else
		{
			initDefaultAppProtection();
		}
	}
}
