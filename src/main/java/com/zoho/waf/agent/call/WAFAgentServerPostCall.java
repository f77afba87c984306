/*
 * Base for agent-server calls that use POST, with helpers for a JSON content type and for portal
 * and app id form parameters.
 */
package com.zoho.waf.agent.call;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.util.HttpMethod;

/**
 * WAF Agent Server POST Call (API)
 */
public abstract class WAFAgentServerPostCall extends WAFAgentServerCall {
	
	public WAFAgentServerPostCall( WAFAgentProxy agent, String endPointURI ) {
		
		super( agent, endPointURI, HttpMethod.POST );
	}
	
	/**
	 * Use this together with setBody, since a non-null body is written in place of the form
	 * parameters.
	 */
	protected void addJsonRequestContentTypeHeader() {
		
		this.addHeader("content-type", "application/json");
	}
	
	/**
	 * Takes effect only while no body is set, because writeBody prefers a non-null body over
	 * bodyParams.
	 */
	protected void addPortalIDToBodyParam() {
		this.addBodyParam("portalId", this.getAgentProxy().getWAFPortal().getPortalID());
	}
	
	protected void addAppIdToBodyParam() {
		this.addBodyParam("appId", String.valueOf( this.getAgentProxy().getWAFApp().getAppAutoId() ) );
	}

}
