package com.zoho.waf.agent.core.rule.action;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.util.format.DataFormat;

/**
 * The EVENT action of the agent's rules: the event goes to the agent's event queue.
 */
public class EventAction extends com.zoho.waf.core.rule.action.EventAction {

	private final WAFAgentProxy agentProxy;

	public EventAction(WAFAgentProxy agentProxy, DataFormat ro) {
		super(ro);
		this.agentProxy = agentProxy;
	}

	@Override
	protected boolean pushEvent(WAFOrgEvent event) {
		return agentProxy.getEventQueue().addEventToQueue(event);
	}
}
