/*
 * Guards each HTTP API call in two phases around the application's own handling. interceptBefore
 * binds the proxy, the request and a fresh access tracker to the WAFAPITransaction instance. It
 * then runs the remote IP check, app protection and the API validator in that order, and any of
 * them can stop the request by throwing. interceptAfter reuses the app protection validator stored
 * on that transaction to check the response for path traversal, then runs the app's egress
 * policies. isWAFRequest lets the agent answer its own scoped URLs, such as the captcha image.
 * init must run first, since the other paths read agentProxy.
 */
package com.zoho.waf.agent.http;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.agent.WAFIPThreatActor;
import com.zoho.waf.agent.error.AppProtectionException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.AppProtectionValidator;
import com.zoho.waf.api.http.HttpAPIValidator;
import com.zoho.waf.api.protection.attack.pathtraversal.HttpAPIPathTraversalProtector;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.WAFProtectionPolicy;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.constant.AppConstant;
import com.zoho.waf.util.date.DateFormat;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public class WAFHttpAPIInterceptor {

	private final static Logger LOGGER = Logger.getLogger(WAFHttpAPIInterceptor.class.getName());
	/**
	 * This is null until init succeeds. isInitialized and isAgentEnabled test it, while the
	 * intercept methods dereference it directly.
	 */
	protected WAFAgentProxy agentProxy;

	public void init(WAFAgentConfiguration agentConfiguration) throws WAFAgentException {
		agentProxy = new WAFAgentProxy(agentConfiguration);
	}

	public boolean isInitialized() {
		return agentProxy != null;
	}
	public boolean isAgentEnabled() {
		// Reports false rather than failing when init has not run.
		if(isInitialized())
			return agentProxy.getWAFAgent().isAgentEnabled();
		return false;
	}
	public void interceptBefore(HttpAPIDefinition apiDefinition) throws ValidationException, ParseException, RuleException {

		//initialize APITrsnsaction
		WAFAPITransaction apiTransaction = WAFAPITransaction.getInstance();
		// Later steps read state from this transaction; checkAttackProtection in interceptAfter
		// fetches the app protection validator that validateAppProtection stores here.
		apiTransaction.setAgentProxy(agentProxy);
		apiTransaction.setCurrentRequest(apiDefinition);
		// The tracker is always created and passed to every check below. It is registered on the
		// transaction only when API access stats are enabled; with stats off, its recorded status
		// and attacks stay local to this call.
		HttpAPIAccessTracker httpAPIAccessTracker = new HttpAPIAccessTracker(apiDefinition);
		if(agentProxy.isAPIAccessStatsEnabled()) {
			apiTransaction.setHttpAPIAccessTracker(httpAPIAccessTracker);
		}

		// Order matters: a rejected IP throws here, so neither app protection nor the API
		// validator runs for that request.
		validateIP(httpAPIAccessTracker,apiDefinition);
		validateAppProtection(apiTransaction,httpAPIAccessTracker,apiDefinition);
		//initiate waf validator
		HttpAPIValidator httpAPIValidator = new HttpAPIValidator(agentProxy, apiDefinition, httpAPIAccessTracker);
		apiTransaction.setHttpAPIValidator(httpAPIValidator);
		// Any ValidationException, ParseException or RuleException from validation reaches the
		// caller.
		httpAPIValidator.validate();
	}
	public void interceptAfter(HttpAPIDefinition apiDefinition) throws ValidationException, ParseException, RuleException {
		// Path traversal checks on the response come first; if they throw, the egress policies are
		// skipped.
		checkAttackProtection(apiDefinition);
		validateCustomProtection(apiDefinition);
	}

	private void validateCustomProtection(HttpAPIDefinition apiDefinition) throws ValidationException, ParseException, RuleException {
		// A null collection means the app defines no egress policies, so no custom response checks
		// run.
		Collection<WAFProtectionPolicy> policies = agentProxy.getWAFApp().getEgressPolicies();
		if(policies != null) {
			validatePolicy(policies, apiDefinition);
		}
	}

	private void checkAttackProtection(HttpAPIDefinition apiDefinition) throws APIParseException, APIValidationException, RuleException {
		WAFAPITransaction apiTransaction = WAFAPITransaction.getInstance();
		// The validator exists only when interceptBefore found an app protection config on the
		// same transaction; otherwise this step does nothing.
		if(apiTransaction.getCurrentAppProtectionValidator() != null) {
			HttpAPIPathTraversalProtector pathTraversalProtector = apiTransaction.getCurrentAppProtectionValidator().getPathTraversalProtector();
			if(pathTraversalProtector != null) {
				pathTraversalProtector.protectAfterAPIAccess(apiDefinition.getResponse());
			}

		}
	}

	private void validatePolicy(Collection<WAFProtectionPolicy> policies, TypeDefinition typeDef) throws ValidationException, ParseException, RuleException {
		// Policies run in collection order, and the first failing validator throws, so the rest
		// are skipped. A policy without a rule set is ignored.
		for(WAFProtectionPolicy policy :policies) {
			if(policy.getRuleSet() != null) {
				RuleSet ruleSet = policy.getRuleSet();
				try {
					RuleEngineManager ruleEngineManager = WAFAgentRuleEngineManager.getInstance();
					Validator validator = ruleEngineManager.getValidatorInstance(ruleSet, typeDef);
					validator.validate();
				} catch (RuleException e) {
					LOGGER.log(Level.SEVERE,"Rule Engine Manager Initialization failed for this ruleset:{0}",ruleSet);
					throw new RuleException(RuleErrorCode.VALIDATOR_INITIALIZATION_FAILED,e);
				}
			}
		}
	}

	private void validateIP(HttpAPIAccessTracker httpAPIAccessTracker, HttpAPIDefinition apiDefinition) throws APIValidationException {
		String remoteIP = apiDefinition.getRemoteAddr();
		// Agent-scoped URLs skip all IP checks, and so do addresses that IP reports as internal.
		if(!AppConstant.AGENT_SCOPED_URLS.isAgentUrl(apiDefinition.getPath())) {
			IP ip = new IP(remoteIP);
			if(!ip.isInternal()) {
				// When a whitelist exists, any external IP not on it is blocked. The else branch
				// runs both when no whitelist exists and when the IP is whitelisted, so a
				// whitelisted IP can still be blocked by a threat actor entry.
				if(agentProxy.isWhitelistIPAvailable() && !agentProxy.isWhitelistIP(ip)) {
					AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("Non White Listed Remote IP", apiDefinition);
					WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
					
					LOGGER.log(Level.INFO, "Non Whitelisted IP encountered, so blocking the request. Http API : {0}, Method : {1}, Remote_IP: {2}", 
							new Object[]{apiDefinition.getPath(),apiDefinition.getMethod(), remoteIP});
					// The attack is recorded on the tracker before throwing, so the tracked access
					// shows why the call was blocked.
					httpAPIAccessTracker.blocked(APIValidationErrorCode.INVALID_REMOTE_IP.getAttack());
					throw new APIValidationException(APIValidationErrorCode.INVALID_REMOTE_IP);
				}else {
					WAFIPThreatActor ipThreatActor = agentProxy.getIPThreatActor(ip);
					if(ipThreatActor != null) {
						// Actions are matched case-sensitively, and an action other than BLOCK or
						// MONITOR lets the request through with nothing recorded.
						if(ipThreatActor.getAction().equals("BLOCK")) {
							AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("Black Listed Remote IP", apiDefinition);
							WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
							
							LOGGER.log(Level.SEVERE, "Blacklisted IP encountered, so blocking the request . Http API : {0}, Method : {1}, Remote_IP: {2}", 
									new Object[]{apiDefinition.getPath(),apiDefinition.getMethod(), remoteIP});
							httpAPIAccessTracker.blocked(APIValidationErrorCode.INVALID_REMOTE_IP.getAttack());
							throw new APIValidationException(APIValidationErrorCode.INVALID_REMOTE_IP);
						}else if(ipThreatActor.getAction().equals("MONITOR")) {
							AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("Grey Listed Remote IP", apiDefinition);
							WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
						}
					}
				}
			}
		}
	}

	private void validateAppProtection(WAFAPITransaction apiTransaction, HttpAPIAccessTracker httpAPIAccessTracker, TypeDefinition definition) throws
	AppProtectionException, APIValidationException, APIParseException, RuleException, AttackProtectionException {
		WAFApp app = agentProxy.getWAFApp();
		// Without an app protection config, no validator is created, and checkAttackProtection
		// later skips its check.
		if(app.getAppProtection() != null) {
			AppProtectionValidator appProtectionValidator = new AppProtectionValidator(agentProxy, app.getAppProtection(),httpAPIAccessTracker);
			apiTransaction.setAppProtectionValidator(appProtectionValidator);
			appProtectionValidator.validate(definition);
		}
	}

	/**
	 * Returns true when the path is an agent-scoped URL, after the agent has written the response
	 * itself; false leaves the request to normal handling.
	 */
	public boolean isWAFRequest(HttpAPIDefinition api)throws IOException {
		if(AppConstant.AGENT_SCOPED_URLS.isAgentUrl(api.getPath())) {
			handleAgentScopedUrl(AppConstant.AGENT_SCOPED_URLS.value(api.getPath()),api);
			return true;
		}
		return false;
	}

	private void handleAgentScopedUrl(AppConstant.AGENT_SCOPED_URLS agenturl, HttpRequestDefinition requestWrapper) throws IOException {
		HttpResponseDefinition response = requestWrapper.getResponse();
		// The captcha URL takes a digest parameter and expects an image back; every other scoped
		// URL takes the configdata and service parameters.
		if(agenturl.getUrl().equals("/showcaptcha")) {
			Object result = agentProxy.handleWAFScopedUrl(agenturl,requestWrapper.getParameter("digest"));
			if(result instanceof BufferedImage) {
				BufferedImage captcha = (BufferedImage) result;
				// Formatting time 0 gives an Expires date at the epoch, which is already past, so
				// together with the headers below it stops the captcha from being cached.
				String expireValuesAsDate = DateFormat.IMF_FIX_DATE.format(0L);
				response.setHeader("Expires", expireValuesAsDate);
				response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
				response.setHeader("Pragma", "no-cache");
				response.setContentType("image/jpeg");
				OutputStream out = response.getOutputStream();
				// The headers and content type are set before the JPEG bytes are written to the
				// output stream.
				ImageIO.write(captcha, "jpg", out);
				response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.OK.getValue());
			}else {
				response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.BAD_REQUEST.getValue());
			}
		}else {
			Object result = agentProxy.handleWAFScopedUrl(agenturl,requestWrapper.getParameter("configdata"), requestWrapper.getParameter("service"));
			if(result != null) {
				// Without a response type, the result is not written and only the OK status is
				// set.
				if(agenturl.getResponseType() != null) {
					response.setContentType(agenturl.getResponseType());
					response.getWriter().println(result);
				}
				response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.OK.getValue());
			}else {
				response.setStatus(HttpResponseDefinition.RESPONSE_STATUS.BAD_REQUEST.getValue());
			}
		}
	}
}
