/*
 * Transfer named "RestAPI" that would POST an event's JSON text as a single "data" parameter to
 * the agent's server host joined with a REST path. Because doPush sets that path to null, every
 * call throws UnsupportedOperationException before the standalone check is reached.
 */
package com.zoho.waf.core.event.transfer;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.event.transfer.error.EventTransferErrorCode;
import com.zoho.waf.core.event.transfer.error.EventTransferException;
import com.zoho.waf.util.HttpCall;
import com.zoho.waf.util.format.FormatFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFRestTransferAPI implements WAFOrgEventTransferAPI {
    
    private static final Logger LOGGER = Logger.getLogger(WAFRestTransferAPI.class.getName());
    private static final String NAME = "RestAPI";
    
    private WAFAgentProxy agentProxy;
    
    public WAFRestTransferAPI(WAFAgentProxy agentProxy) {
	this.agentProxy = agentProxy;
    }
    
    public WAFAgentProxy getWAFAgentProxy() {
	return this.agentProxy;
    }

    @Override
    public String getName() {
	return NAME;
    }

    @Override
    public void doPush(WAFOrgEvent wafOrgEvent) throws EventTransferException {
	// No rest URI is available for org events yet
	String eventRestURI = null;
	if(eventRestURI == null) {
	    throw new UnsupportedOperationException("Org Event Rest URI Not supported yet");
	} 
	// In standalone mode the push is skipped with no error.
	if(!getWAFAgentProxy().getWAFApp().isStandalone()) {
	    pushToRemoteRest(eventRestURI, wafOrgEvent);
	}
    }

    private void pushToRemoteRest(String eventRestURI, WAFOrgEvent wafOrgEvent) throws EventTransferException {
	try {
	    Map<String, String> params = Collections.singletonMap("data", wafOrgEvent.getData(FormatFactory.JSON).getOriginal().toString());
	    // The host and the path are concatenated with no separator added, so the path must carry
	    // any leading slash the host lacks.
	    HttpCall httpCall = new HttpCall(getWAFAgentProxy().getWAFServerHost()+eventRestURI, "POST", params, null);
	    // Any code other than 200, including other 2xx codes, is logged with the response body and
	    // reported as REST_TRANSFER_INVALID_RESPONSE.
	    if(200 != httpCall.getResponseCode()) {
		LOGGER.log(Level.SEVERE, "Invalid response. Code: {0} Message: {1}", new Object[]{httpCall.getResponseCode(), httpCall.getResponse()});
		throw new EventTransferException(EventTransferErrorCode.REST_TRANSFER_INVALID_RESPONSE);
	    }
	} catch (IOException ex) {
	    // I/O failures are logged with the path and rethrown wrapped as EVENT_TRANSFER_FAILED, so
	    // callers get an EventTransferException for both the network failure and the bad-response
	    // case.
	    LOGGER.log(Level.SEVERE, "Transfer an event to WAF Server failed with exception: {0} and uri: {1}", new Object[]{ex.getMessage(), eventRestURI});
	    throw new EventTransferException(EventTransferErrorCode.EVENT_TRANSFER_FAILED, ex);
	}
    }
    
}
