/*
 * Applies a RemoteIPProtectionRule to the request's remote address. checkProtection wraps the
 * address in an IP and runs checks in a fixed order: Tor block, internal-only, malicious block,
 * then the optional IP value rule. The three flag checks throw APIValidationException rather than
 * returning false. The Tor and malicious cases also record a blocked event on the current
 * WAFAPITransaction before throwing. Only the value rule's match result can make the method return
 * false; with no value rule, a request that survives the flag checks passes.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteIPProtectionValidator extends APIProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(RemoteIPProtectionValidator.class.getName());

	/**
	 * Event names attached to blocked-event records for the Tor and malicious cases.
	 */
	private static final String TOR_IP_ACCESS_BLOCKED = "Tor IP Access Blocked";
	private static final String MALICIOUS_IP_ACCESS_BLOCKED = "Malicious IP Access Blocked";
	
	public static final String GREY_LISTED_REMOTE_IP_EVENT_NAME = "Grey Listed Remote IP";
	public static final String BLACK_LISTED_REMOTE_IP_EVENT_NAME = "Black Listed Remote IP";
	public static final String NON_WHITE_LISTED_REMOTE_IP_EVENT_NAME = "Non White Listed Remote IP";

	private RemoteIPProtectionRule config;
	WAFAgentProxy agentProxy;

	public RemoteIPProtectionValidator(WAFAgentProxy agentProxy, RemoteIPProtectionRule config, HttpAPIDefinition apiDefinition) {
		super(config, apiDefinition);
		this.agentProxy = agentProxy;
		this.config = config;
	}

	public boolean checkProtection() throws APIParseException, APIValidationException, RuleException {

		String remoteIP = apiDefinition.getRemoteAddr();
		String uri = apiDefinition.getPath();
		String method = apiDefinition.getMethod();

		Rule remoteIpRule = config.getRemoteIPRule();
		// One IP instance is built and shared by every check below, so all lookups and the rule
		// validation see the same parsed address.
		IP ip = new IP(remoteIP);
		if (config.isBlockTorAccess() && ip.isTor()) {
			LOGGER.log(Level.SEVERE,
					"API via tor access is not allowed. Http API : {0}, Method : {1}, Remote IP : {2}",
					new Object[] { uri, method, remoteIP });
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(TOR_IP_ACCESS_BLOCKED, apiDefinition);
			WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
			throw new APIValidationException(APIValidationErrorCode.TOR_ACCESS_NOT_ALLOWED);
		}
		// An external address under an internal-only rule throws without tracking a blocked event,
		// unlike the Tor and malicious cases.
		if (config.isInternal() && !ip.isInternal()) {
			LOGGER.log(Level.SEVERE,
					"External Ips are not allowed ,Http API : {0}, Method : {1}, Remote IP : {2}",
					new Object[] { uri, method, remoteIP });
			throw new APIValidationException(APIValidationErrorCode.EXTERNAL_IP_NOT_ALLOWED);
		}
		if (config.isBlockMalicious() && ip.isMalicious()) {
			LOGGER.log(Level.SEVERE,
					"Malicious Ip not allowed ,Http API : {0}, Method : {1}, Remote IP : {2}",
					new Object[] { uri, method, remoteIP });
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(MALICIOUS_IP_ACCESS_BLOCKED, apiDefinition);
			WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
			throw new APIValidationException(APIValidationErrorCode.MALICIOUS_IP_NOT_ALLOWED);
		}

		// Parse and validation failures from the rule are logged and rethrown as API exceptions.
		// The parse case keeps the cause; the validation case does not.
		if (remoteIpRule != null) {
			try {
				// Returns false when the address does not match the configured value rule.
				return Validator.validate(remoteIpRule, ip).isMatched();
			} catch (ParseException e) {
				LOGGER.log(Level.SEVERE,
						"Remote IP parsing failed with exception. Http API : {0}, Method : {1}, Remote-IP: {2}, exception {3}",
						new Object[] { uri, method, remoteIP, e });
				throw new APIParseException(ParseErrorCode.REMOTE_IP_PARSING_FAILED, e);
			} catch (ValidationException e) {
				LOGGER.log(Level.SEVERE,
						"Remote IP validation failed with exception. Http API : {0}, Method : {1}, Remote-IP: {2}, exception {3}",
						new Object[] { uri, method, remoteIP, e });
				throw new APIValidationException(APIValidationErrorCode.REMOTE_IP_VALIDATION_FAILED);

			}
		}
		return true;
	}
}
