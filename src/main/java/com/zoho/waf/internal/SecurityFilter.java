/*
 * Servlet filter that connects the agent to the servlet container. At startup it builds an agent
 * configuration from the filter config and registers the IAM provider and a logs transfer API. It
 * then creates SecurityFilterProperties as the agent proxy, and attaches a WAFAgentV0 if that
 * agent reports it is initialised. Each request is wrapped in a SecurityRequestWrapper that
 * carries the current V0 agent.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.auth.AuthenticationProviderRegistry;
import com.zoho.waf.api.auth.AuthorizationProviderRegistry;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;
import com.zoho.waf.api.type.APIDefinition;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPIRegistry;
import com.zoho.waf.internal.auth.IAMAuthenticationProvider;
import com.zoho.waf.internal.transferapi.ZohoLogsTransferAPI;
import com.zoho.waf.plugin.servlet.WAFFilter;

import java.util.logging.Level;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityFilter extends WAFFilter {

	private SecurityFilterProperties securityFilterProperties;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// Any failure, agent exceptions included, is rethrown as a ServletException, so the
		// container sees the filter's init fail.
		try {
			ZohoAgentConfiguration agentConfiguration = new ZohoAgentConfiguration(filterConfig);
			// Must run before WAFAgentV0.getInstance, because it sets agentProxy, which is passed
			// in there.
			init(agentConfiguration);

			WAFAgentV0 wafAgent = WAFAgentV0.getInstance(agentProxy, filterConfig);
			if (wafAgent.isInitialised()) {
				initWAFAgentV0(wafAgent);
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	public void init(WAFAgentConfiguration agentConfiguration) throws WAFAgentException {
		// One provider instance serves as both the authentication provider and the authorization
		// provider.
		IAMAuthenticationProvider iamProvider = new IAMAuthenticationProvider();
		AuthenticationProviderRegistry.addAuthenticationProvider(iamProvider);
		AuthorizationProviderRegistry.addAuthorizationProvider(iamProvider);
		WAFOrgEventTransferAPIRegistry.addOrgEventTransferAPI(new ZohoLogsTransferAPI());

		securityFilterProperties = new SecurityFilterProperties(agentConfiguration);
		// The inherited agentProxy and securityFilterProperties point at the same object, so the
		// filter and the remote manager see the same V0 agent.
		this.agentProxy = securityFilterProperties;
	}

	@Override
	public HttpAPIDefinition getWrappedRequest(ServletRequest servletRequest, ServletResponse servletResponse)
			throws ServletException {
		SecurityRequestWrapper securityRequestWrapper = new SecurityRequestWrapper((HttpServletRequest) servletRequest,
				(HttpServletResponse) servletResponse);
		// This is null when no V0 agent was attached at startup.
		securityRequestWrapper.setWafAgentV0(securityFilterProperties.getAgentV0());
		return securityRequestWrapper;
	}

	protected void initWAFAgentV0(WAFAgentV0 wafAgent) throws WAFAgentException {
		// Refuses to attach a second V0 agent: it logs and fails rather than replacing the first
		// one.
		if (securityFilterProperties.getAgentV0() != null) {
			LOGGER.log(Level.SEVERE, "WAFAgent V0 has already been initialized");
			throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_V0_INITIALISATION_FAILED);
		}
		securityFilterProperties.setAgentV0(wafAgent);

		WAFAppAPIConfiguration appAPIConfiguration = agentProxy.getWAFApp().getAppAPIConfiguration();
		if (appAPIConfiguration != null) {
			WAFAppHttpAPIConfiguration httpAPIConfiguration = (WAFAppHttpAPIConfiguration)appAPIConfiguration.getInstance(agentProxy, APIDefinition.PROTOCOL.HTTP);
			// The HTTP API configuration is passed to the V0 agent only when the app defines at
			// least one API.
			if (httpAPIConfiguration != null && !httpAPIConfiguration.getAPIs().isEmpty()) {
				wafAgent.initHttpAPIConfiguration(httpAPIConfiguration);
			}
		}
	}

}
