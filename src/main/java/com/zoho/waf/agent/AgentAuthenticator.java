/*
 * Contract for objects that add authentication to an HttpCall, reporting failure through
 * WAFAgentException.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.HttpCall;
import com.zoho.waf.agent.error.WAFAgentException;

public interface AgentAuthenticator
{
  public void authenticate(HttpCall httpCall) throws WAFAgentException;
}
