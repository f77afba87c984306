/*
 * Scheduled task that, on each run, builds a DiscoveredAppAPISender for the proxy and app and
 * calls send.
 */
package com.zoho.waf.agent;

import com.zoho.waf.api.DiscoveredAppAPISender;

public class DiscoveredAppAPISenderScheduleTask extends WAFAgentPeriodicScheduleTask
{
  private WAFAgentProxy agentProxy;
  private WAFApp wafApp;
  
  DiscoveredAppAPISenderScheduleTask(WAFAgentProxy agentProxy, WAFApp wafApp)
  {
    // 5*60000 evaluates to 300000, and here only one timing argument is given.
    super("waf_api_discovery_notifier", 5*60000);
    this.agentProxy = agentProxy;
    this.wafApp = wafApp;
  }

  @Override
  protected void process()
  {
    DiscoveredAppAPISender discoveredAppAPI = new DiscoveredAppAPISender(this.agentProxy, this.wafApp);
    discoveredAppAPI.send();
  }
}
