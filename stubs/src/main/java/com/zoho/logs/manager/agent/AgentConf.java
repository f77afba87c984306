/*
 * Stand-in for the Zoho Logs agent's configuration (vendor log service, not available here): the name of the service
 * whose logs the agent ships, from the system property zoho.logs.service.
 */
package com.zoho.logs.manager.agent;

public class AgentConf {

	public static final AgentConf globalConf = new AgentConf();

	public String getServiceName() {
		return System.getProperty("zoho.logs.service");
	}
}
