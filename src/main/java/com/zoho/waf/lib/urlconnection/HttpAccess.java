/*
 * Represents one outbound HTTP request as a resource access for the ResourceAccess base. It
 * records the request's host, port, path and method as an API resource access, and exposes the
 * request itself as the type definition. It builds an SSRF protector when the app's SSRF rule is
 * enabled. after(response) then checks the response against the app's ingress policies. It relies
 * on agentProxy, inherited from ResourceAccess, being set before this constructor body runs.
 */
package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.resource.AppHttpAPIResource;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.ssrf.SSRFProtector;
import com.zoho.waf.api.resourceaccess.AppAPIResourceAccess;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.lib.ResourceAccess;
import com.zoho.waf.lib.error.CallErrorCode;
import com.zoho.waf.lib.error.ResourceAccessException;

import java.util.Collection;
import java.util.logging.Logger;

public class HttpAccess extends ResourceAccess<HttpRequestDefinition,String> {
	
	public static final Logger LOGGER = Logger.getLogger(HttpAccess.class.getName());
	 
	private final HttpRequestDefinition requestDefinition;
	
	public HttpAccess(HttpRequestDefinition requestDefinition) throws ResourceAccessException {
		this.requestDefinition = requestDefinition;
		// requestDefinition is assigned first because the factory passes it to the SSRF protector.
		attackProtector = newSSRFProtector();
	}

	@Override
	protected void trackAPIResourceAccess(WAFAppAPI appAPI) throws ResourceAccessException {
		// Each access is keyed by server name, port, path and method. With
		// HttpURLConnectionRequest, a URL without an explicit port reports its scheme's default
		// port.
		AppHttpAPIResource appAPIResource = new AppHttpAPIResource(requestDefinition.getServerName(), requestDefinition.getServerPort(), requestDefinition.getURI(), requestDefinition.getMethod());
		AppAPIResourceAccess appAPIResourceAccess = new AppAPIResourceAccess(appAPIResource);
		appAPI.addAppAPIResourceAccesss(appAPIResourceAccess);
	}

	@Override
	protected TypeDefinition getResourceAsTypeDef() {
		return requestDefinition;
	}

	public void after(HttpURLConnectionResponse response) throws ResourceAccessException {
		// When the app has no ingress policies (null), the response is not checked.
		Collection<WAFProtectionPolicy> policies = agentProxy.getWAFApp().getIngressPolicies();
		if(policies != null) {
			validatePolicy(policies, response);
		}
	}

	/**
	 * Returns null when the app has no protection settings or the SSRF rule is absent or disabled.
	 * A failure to build the protector is reported as ATTACK_PROTECTION_INITIALIZATION_FAILED.
	 */
	protected SSRFProtector newSSRFProtector() throws ResourceAccessException {
		WAFApp app = agentProxy.getWAFApp();
		if(app.getAppProtection() != null) {
			AppProtection appProtection = app.getAppProtection();
			HttpAPIAttackProtection ssrfProtectionRule = appProtection.getSSRFProtection();
			if(ssrfProtectionRule != null && ssrfProtectionRule.isEnabled()) {
				try {
					// The rule's attack protection must be a ResourceAttackProtection, or the cast
					// throws ClassCastException.
					return new SSRFProtector(agentProxy, (ResourceAttackProtection) ssrfProtectionRule.getAttackProtection(), requestDefinition);
				} catch (AttackProtectionException e) {
					throw new ResourceAccessException(CallErrorCode.ATTACK_PROTECTION_INITIALIZATION_FAILED, e);
				}
			}
		}
		return null;
	}		
}
