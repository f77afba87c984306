/*
 * Local configuration manager that takes the portal, app and agent straight from the agent proxy.
 * Its other hooks return null, so it supplies no local configurations, regexes, defaults, rules,
 * policy, role operations, templates or API configuration. preInitialize reports success without
 * doing any work. What those nulls lead to is up to the base class.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAgent;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.WAFConfiguration;
import com.zoho.waf.agent.WAFLocalConfigurationManager;
import com.zoho.waf.agent.WAFPortal;
import com.zoho.waf.agent.WAFRegex;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.auth.WAFRoleFeatureOperation;
import com.zoho.waf.api.http.WAFAppHttpAPICookie;
import com.zoho.waf.api.http.WAFAppHttpAPIParam;
import com.zoho.waf.api.http.WAFAppHttpAPIRequestHeader;
import com.zoho.waf.api.protection.HttpAPIProtectionRule;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.util.StringOrPatternKeyMap;

import java.util.Map;

class SecurityXMLLocalConfigurationManager extends WAFLocalConfigurationManager {

	public SecurityXMLLocalConfigurationManager(WAFAgentProxy wafAgentProxy) throws WAFAgentException {
		super(wafAgentProxy);
	}

	@Override
	protected boolean preInitialize() throws WAFAgentException {
		// Does no work before initialisation and never reports a failure.
		return true;
	}

	@Override
	protected WAFPortal getPortal() throws WAFAgentException {
		// The portal, app and agent are read from the proxy on each call, not loaded or cached by
		// this manager.
		return agentProxy.getWAFPortal();
	}

	@Override
	public WAFApp getApp() throws WAFAgentException {
		return agentProxy.getWAFApp();
	}

	@Override
	protected WAFAgent getAgent() throws WAFAgentException {
		return agentProxy.getWAFAgent();
	}

	@Override
	protected Map<String, WAFConfiguration> getAppConfigurations() throws WAFAgentException {
		// Null here means no app configurations are supplied locally; each following hook returns
		// null in the same way for its own kind of data.
		return null;
	}

	@Override
	protected Map<String, WAFRegex> getAppRegex() throws WAFAgentException {
		return null;
	}

	@Override
	protected StringOrPatternKeyMap<String, WAFAppHttpAPIRequestHeader> getDefaultReqHeaders()
			throws WAFAgentException {
		return null;
	}

	@Override
	protected StringOrPatternKeyMap<String, WAFAppHttpAPIParam> getDefaultParams() throws WAFAgentException {
		return null;
	}

	@Override
	protected StringOrPatternKeyMap<String, WAFAppHttpAPICookie> getDefaultCookies() throws WAFAgentException {
		return null;
	}

	@Override
	protected Map<String, HttpAPIProtectionRule> getAPIProtectionRules() throws WAFAgentException {
		return null;
	}

	@Override
	protected AppProtection getDefaultAppProtection() throws WAFAgentException {
		return null;
	}

	@Override
	protected Map<String, WAFRoleFeatureOperation> getRoleFeatureOperations() throws WAFAgentException {
		return null;
	}

	@Override
	protected Map<String, Template> getAppTemplates() throws WAFAgentException {
		return null;
	}

	@Override
	protected WAFProtectionPolicy getDefaultProtectionPolicy() throws WAFAgentException {
		return null;
	}

	@Override
	protected WAFAppAPIConfiguration getAppAPIConfiguration() throws WAFAgentException {
		return null;
	}

}
