package com.zoho.waf.util.constant;

/**
 * Holds constants only, so it is never instantiated.
 */
public final class AgentConfigurationConstant
{
	/** Where the agent takes its configuration from: local XML files or the WAF server. */
	public enum WAF_CONFIG_SOURCE_VALUE
	{
		LOCAL, REMOTE;
	}

	private AgentConfigurationConstant()
	{
	}
}
