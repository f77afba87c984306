/*
 * Prepares a GET call to the agent server path /waf/agent/api, with the portal id and app id added
 * as query parameters during construction.
 */
package com.zoho.waf.api;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.call.WAFAgentServerGetCall;
import com.zoho.waf.agent.error.WAFAgentException;

public class WAFAppAPIGet extends WAFAgentServerGetCall {

    public WAFAppAPIGet(WAFAgentProxy agent) throws WAFAgentException {
        super(agent, "/waf/agent/api");
        initParams();
    }

    private void initParams() throws WAFAgentException {
        addPortalIdToQueryParam();
        addAppIdToQueryParam();
    }
}
