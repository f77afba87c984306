/*
 * Blocks or flags requests from authenticated users whom the agent lists as threat actors.
 * checkProtection takes the request's remote principal and, only when it is a UserPrincipal,
 * converts its user ID to a long and asks the agent proxy for a threat-actor record. A BLOCK
 * action records a blocked event and throws. A MONITOR action records a suspected event and lets
 * the request through. Every other path returns true, so the method never returns false.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFUserThreatActor;
import com.zoho.waf.api.auth.UserPrincipal;
import com.zoho.waf.api.auth.WAFPrincipal;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserProtectionValidator {
	private static final Logger LOGGER = Logger.getLogger(UserProtectionValidator.class.getName());
	private static final String THREAT_USER_BLOCK_EVENT_NAME = "Access from highly threat user encountered. access blocked";
	private static final String THREAT_USER_EVENT_NAME = "Access from user with mild threat brackground";

	private final WAFAgentProxy agentProxy;
	private final HttpAPIDefinition inputHttpAPI;

	public UserProtectionValidator(WAFAgentProxy agentProxy, HttpAPIDefinition apiDefinition) {
		this.agentProxy = agentProxy;
		this.inputHttpAPI = apiDefinition;
	}

	public boolean checkProtection() throws APIParseException, APIValidationException, RuleException {
		WAFPrincipal remoteUserPrincipal = inputHttpAPI.getRemoteUserPrincipal();
		// Principals that are not UserPrincipal, including null, skip the threat lookup entirely
		// and pass.
		if (remoteUserPrincipal instanceof UserPrincipal) {

			UserPrincipal userPrincipal = (UserPrincipal) remoteUserPrincipal;

			long userID = WAFCommonUtil.toLong(userPrincipal.getUserID());

			WAFUserThreatActor userThreatActor = agentProxy.getUserThreatActor(userID);
			if (userThreatActor != null) {
				// Actions are compared exactly; any action other than BLOCK or MONITOR is ignored
				// and the request passes.
				if (userThreatActor.getAction().equals("BLOCK")) {
					AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(THREAT_USER_BLOCK_EVENT_NAME,
							inputHttpAPI);
					WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);

					// The blocked event is tracked before logging and throwing, so it is recorded
					// even though the request ends in an exception.
					LOGGER.log(Level.SEVERE, "Threat user \"{0}\" encountered, so blocking the request", userID);
					throw new APIValidationException(APIValidationErrorCode.THREAT_USER_ACCESS_NOT_ALLOWED);
				} else if (userThreatActor.getAction().equals("MONITOR")) {
					AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(THREAT_USER_EVENT_NAME, inputHttpAPI);
					// Monitoring only records the event; execution falls through to return true.
					WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
				}
			}
		}

		return true;
	}

}
