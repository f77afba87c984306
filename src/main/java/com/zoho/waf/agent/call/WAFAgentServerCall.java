/*
 * Extends HttpCall with agent-server behaviour. The URL is built from the proxy's server host plus
 * an endpoint path. doCall lets the proxy's authenticator amend the request, sends it and rejects
 * any non-200 status. The getData variants then parse the body as a stream, JSONObject, JSONArray
 * or String. IO and parse failures are logged with the URL and rethrown as
 * WAFAgentServerCallException with CALL_FAILED.
 */
package com.zoho.waf.agent.call;

import com.zoho.waf.agent.AgentAuthenticator;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.error.WAFAgentServerCallErrorCode;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WAF Agent Server Call (API); requests are authenticated by the agent's authenticator when one is set.
 */
public abstract class WAFAgentServerCall extends HttpCall {
	
	private static final Logger LOGGER = Logger.getLogger( WAFAgentServerCall.class.getName() );
	
	/**
	 * Provides the server host, the authenticator, and the portal and app ids used by the helpers
	 * below.
	 */
	private final WAFAgentProxy agentProxy;
	
	WAFAgentServerCall( WAFAgentProxy agentProxy, String path, HttpMethod method ) {
		
		super( agentProxy.getWAFServerHost() + path, method );
		this.agentProxy = agentProxy;
	}
	
	public WAFAgentProxy getAgentProxy() {
		
		return this.agentProxy;
	}
	
	/**
	 * Adds the query parameter before call(), because query parameters are read only when the
	 * connection URL is built.
	 */
	protected void addPortalIdToQueryParam() {
		
		this.addQueryParam("portalId", this.getAgentProxy().getWAFPortal().getPortalID());
	}
	
	protected void addAppIdToQueryParam() {
		
		this.addQueryParam("appId", String.valueOf( this.getAgentProxy().getWAFApp().getAppAutoId() ) );
	}
	
	/**
	 * doCall has already required status 200 by this point, so this returns the connection's input
	 * stream rather than the error stream.
	 */
	public InputStream getDataAsStream() throws WAFAgentServerCallException, WAFAgentException {
		
		try {
			
			this.doCall();
			return this.getResponseStream();
		}
		catch (IOException e) {
			
			LOGGER.log( Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}", new Object[] {e.getMessage(), this.getURL()} );
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED, e);
		}
		
	}
	
	/**
	 * To get the response data as a JSONObject
	 * @return the parsed response, or null if the response is empty or invalid
	 * @throws WAFAgentServerCallException
	 * @throws WAFAgentException
	 */
	public JSONObject getData() throws WAFAgentServerCallException, WAFAgentException {
		
		String response = getDataAsString();
		// An empty or invalid body yields null rather than an exception. Only a parse failure
		// raises CALL_FAILED.
		if(response != null && WAFCommonUtil.isValid(response)) {
			
			try {
				return JSONFactory.library().desJSONObject(response);
			} catch (IOException e) {
				
				LOGGER.log( Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}", new Object[] {e.getMessage(), this.getURL()} );
				throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED, e);
			}
			
		}
		
		return null;
	}
	
	/**
	 * To get the response data as a JSONArray
	 * 
	 * @return the parsed response, or null if the response is empty or invalid
	 * @throws WAFAgentServerCallException
	 * @throws WAFAgentException
	 */
	public JSONArray getDataCollection() throws WAFAgentServerCallException, WAFAgentException {
		
		String response = getDataAsString();
		if(response != null && WAFCommonUtil.isValid(response)) {
			
			try {				
				return JSONFactory.library().desJSONArray(response);
			} catch (IOException e) {
				
				LOGGER.log( Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}", new Object[] {e.getMessage(), this.getURL()} );
				throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED, e);
			}
			
		}
		
		return null;
	}
	
	/**
	 * To get the response data as a String
	 * 
	 * @return the response body, or null if there is none
	 * @throws WAFAgentServerCallException
	 * @throws WAFAgentException
	 */
	protected String getDataAsString() throws WAFAgentServerCallException, WAFAgentException {
		
		// Runs doCall first, so a non-200 status has already thrown before the body is read.
		this.doCall();
		
		try {
			
			return this.getResponse();
		}
		catch (IOException e) {
			
			LOGGER.log( Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}", new Object[] {e.getMessage(), this.getURL()} );
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED, e);
		}
		
	}
	
	/**
	 * Authentication has to happen before call(), because headers and query parameters are applied
	 * when the connection opens. After call(), isSuccess reads the status, and any value other
	 * than 200 throws INVALID_RESPONSE_STATUS. A null authenticator sends the request
	 * unauthenticated.
	 */
	protected void doCall() throws WAFAgentServerCallException, WAFAgentException {
		
		try {
			
			AgentAuthenticator agentAuthenticator = this.getAgentProxy().getAgentAuthenticator();
			if (agentAuthenticator != null) {
				
				agentAuthenticator.authenticate( this );	
			}
			
			this.call();
			
			if (!this.isSuccess()) {
				
				LOGGER.log( Level.SEVERE, "Invalid response status code \"{0}\" for uri \"{1}\"", new Object[] {this.getResponseCode(), this.getURL()} );
				throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.INVALID_RESPONSE_STATUS);
			}
		}
		catch (IOException | GeneralException e) {
			
			LOGGER.log( Level.SEVERE, "WAF Server failed call failed with exception: {0} and uri: {1}", new Object[] {e.getMessage(), this.getURL()} );
			throw new WAFAgentServerCallException(WAFAgentServerCallErrorCode.CALL_FAILED, e);
		}
		
	}

}
