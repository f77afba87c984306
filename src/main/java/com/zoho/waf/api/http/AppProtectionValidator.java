/*
 * Runs a fixed chain of protection checks on one HTTP API call and reports each block to the
 * access tracker before the failure reaches the caller. validate accepts only HttpAPIDefinition
 * inputs and hands them to validateAPI. Failures that build an AppProtectionException report
 * themselves inside newAppProtectionException. Other caught failures are reported in validate's
 * catch block, using the attack carried by their error code. validateAPI runs these checks in
 * order, each only when its rule is present and enabled: HSTS, path traversal, matrix parameters,
 * HTTP method, remote IP, SQL injection, SSRF, XSS, OS command injection and code injection. It
 * ends with a referer check that can only record suspicion, never block.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.parser.UrlParser;
import com.zoho.waf.core.type.Domain;
import com.zoho.waf.core.type.Url;
import com.zoho.waf.agent.error.AppProtectionException;
import com.zoho.waf.agent.http.HttpAccessTracker;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.protection.HSTSAPIProtectionRule;
import com.zoho.waf.api.protection.HSTSAPIProtectionValidator;
import com.zoho.waf.api.protection.HttpMethodProtectionRule;
import com.zoho.waf.api.protection.HttpMethodProtectionValidator;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionRule;
import com.zoho.waf.api.protection.MatrixParamAPIProtectionValidator;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionValidator;
import com.zoho.waf.api.protection.attack.HttpAPIAttackDetector;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtection;
import com.zoho.waf.api.protection.attack.pathtraversal.HttpAPIPathTraversalProtector;
import com.zoho.waf.api.protection.attack.pathtraversal.PathTraversalProtection;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.URLUtil;
import com.zoho.waf.util.constant.AppConstant;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance works against one AppProtection rule set and one tracker, and keeps the last path
 * traversal protector it built.
 */
public class AppProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(AppProtectionValidator.class.getName());

	private final WAFAgentProxy agentProxy;
	private final AppProtection appProtection;
	/**
	 * Receives the blocked-attack notifications; assigned only in the constructor.
	 */
	private HttpAccessTracker tracker;
	/**
	 * Replaced each time path traversal protection runs; when that rule is absent or disabled it
	 * keeps whatever an earlier call left, or null.
	 */
	private HttpAPIPathTraversalProtector pathTraversalProtector;

	public static final String GREY_LISTED_REMOTE_IP = "Grey Listed Remote IP";
	/**
	 * Event names recorded for suspicious referers; a URL match and a domain match produce
	 * different names.
	 */
	private static final String MALICIOUS_REFERER_DOMAIN = "Malicious Referer Domain";
	private static final String MALICIOUS_REFERER_URL = "Malicious Referer URL";

	public AppProtectionValidator(WAFAgentProxy agentProxy, AppProtection appProtection, HttpAccessTracker tracker) {
		this.agentProxy = agentProxy;
		this.appProtection = appProtection;
		this.tracker = tracker;
	}

	/**
	 * Any other TypeDefinition returns without any check or tracker call.
	 */
	public void validate(TypeDefinition definition)
			throws AppProtectionException, APIValidationException, APIParseException, RuleException, AttackProtectionException {
		if (definition instanceof HttpAPIDefinition) {
			try {
				validateAPI((HttpAPIDefinition) definition);
			} catch (AttackProtectionException | APIValidationException | APIParseException | RuleException e) {
				// The error code's type decides which attack the tracker records; a code of
				// neither type is recorded as a plain block with no attack.
				if (e.getErrorCode() instanceof APIValidationErrorCode) {
					APIValidationErrorCode apiValidationErrorCode = (APIValidationErrorCode) e.getErrorCode();
					tracker.blocked(apiValidationErrorCode.getAttack());
				} else if (e.getErrorCode() instanceof AttackProtectionErrorCode) {
					AttackProtectionErrorCode attackProtectionErrorCode = (AttackProtectionErrorCode) e.getErrorCode();
					tracker.blocked(attackProtectionErrorCode.getAttack());
				} else {
					tracker.blocked();
				}
				// Rethrown unchanged so the caller still rejects the request after the block has
				// been counted.
				throw e;
			}

		}
	}

	private void validateAPI(HttpAPIDefinition apiDefinition)
			throws AppProtectionException, APIValidationException, APIParseException, RuleException, AttackProtectionException {

		// getting API protection rules
		// validating API

		String uri = apiDefinition.getPath();
		String method = apiDefinition.getMethod();
		String remoteIP = apiDefinition.getRemoteAddr();

		// Agent-scoped URLs skip every check below, including the referer check.
		if (AppConstant.AGENT_SCOPED_URLS.isAgentUrl(uri)) {
			return;
		}

		// HSTS
		HSTSAPIProtectionRule hstsProtectionRule = appProtection.getHstsProtectionRule();
		// A null scheme skips HSTS entirely, since there is no transport to judge.
		if (hstsProtectionRule != null && hstsProtectionRule.isEnabled() && apiDefinition.getScheme() != null) {
			HSTSAPIProtectionValidator hstsApiValidator = new HSTSAPIProtectionValidator(hstsProtectionRule,
					apiDefinition);
			if (!hstsApiValidator.checkProtection()) {
				LOGGER.log(Level.SEVERE, "Insecure transport. Http API : {0}, Method : {1}, Remote IP : {2}",
						new Object[]{uri, method, remoteIP});
				throw newAppProtectionException(APIValidationErrorCode.INSECURE_TRANSPORT);
			}
		}

		// Check path traversal
		PathTraversalProtection pathTraversalProtection = appProtection.getPathTraversalProtection();
		if (pathTraversalProtection != null && pathTraversalProtection.isEnabled()) {
			// Detection runs first; the protector is then kept in a field so
			// getPathTraversalProtector can return it after this call.
			HttpAPIAttackDetector pathTraversalAttackDetector = HttpAPIAttackDetector.newInstance(agentProxy,
					pathTraversalProtection.getAttackDetection(), apiDefinition);
			pathTraversalAttackDetector.detect();
			pathTraversalProtector = new HttpAPIPathTraversalProtector(pathTraversalProtection, apiDefinition);
			pathTraversalProtector.protectBeforeAPIAccess();
		}

		// Check matrix param
		MatrixParamAPIProtectionRule matrixParamRule = appProtection.getMatrixParamProtectionRule();
		if (matrixParamRule != null && matrixParamRule.isEnabled()) {
			MatrixParamAPIProtectionValidator matrixParamValidator = new MatrixParamAPIProtectionValidator(
					matrixParamRule, apiDefinition);
			if (!matrixParamValidator.checkProtection()) {
				LOGGER.log(Level.SEVERE,
						"Request URI with path or matrix parameter is not allowed . Http API : {0}, Method : {1}, Remote IP : {2}",
						new Object[]{uri, method, remoteIP});
				throw newAppProtectionException(APIValidationErrorCode.MATRIX_PARAMETER_NOT_ALLOWED);
			}
		}


		// Http Method protection
		HttpMethodProtectionRule methodRule = appProtection.getMethodProtectionRule();
		if (methodRule != null && methodRule.isEnabled()) {
			HttpMethodProtectionValidator validator = new HttpMethodProtectionValidator(methodRule, apiDefinition);
			if (!validator.checkProtection()) {
				LOGGER.log(Level.SEVERE, "Invalid method. Http API : {0}, Method : {1}", new Object[]{uri, method});
				throw newAppProtectionException(APIValidationErrorCode.INVALID_METHOD);
			}
		}


		// Internal addresses never reach the remote IP rule, whatever its settings.
		IP ip = new IP(remoteIP);
		if (!ip.isInternal()) {
			RemoteIPProtectionRule remoteIpProtectionRule = appProtection.getRemoteIPProtectionRule();
			if (remoteIpProtectionRule != null && remoteIpProtectionRule.isEnabled()) {
				RemoteIPProtectionValidator remoteIpValidator = new RemoteIPProtectionValidator(agentProxy,
						remoteIpProtectionRule, apiDefinition);
				if (!remoteIpValidator.checkProtection()) {
					LOGGER.log(Level.SEVERE, "Remote IP validation failed. Http API : {0}, Method : {1}, Remote_IP: {2}",
							new Object[]{uri, method, remoteIP});
					// Thrown directly rather than through newAppProtectionException, so the
					// tracker records this block in validate's catch instead.
					throw new APIValidationException(APIValidationErrorCode.INVALID_REMOTE_IP);
				}
			}
		}

		// Check SQL Injection
		HttpAPIAttackProtection sqlInjectionProtection = appProtection.getSQLInjectionProtection();
		if (sqlInjectionProtection != null && sqlInjectionProtection.isEnabled()) {
			HttpAPIAttackDetector sqlInjectionAttackDetector = HttpAPIAttackDetector.newInstance(agentProxy,
					sqlInjectionProtection.getAttackDetection(), apiDefinition);
			sqlInjectionAttackDetector.detect();
		}

		// Check SSRF Injection
		HttpAPIAttackProtection ssrfProtection = appProtection.getSSRFProtection();
		if (ssrfProtection != null && ssrfProtection.isEnabled()) {
			HttpAPIAttackDetector ssrfAttackDetector = HttpAPIAttackDetector.newInstance(agentProxy,
					ssrfProtection.getAttackDetection(), apiDefinition);
			ssrfAttackDetector.detect();
		}

		// Check XSS
		HttpAPIAttackProtection xssProtection = appProtection.getXSSProtection();
		if (xssProtection != null && xssProtection.isEnabled()) {
			HttpAPIAttackDetector xssAttackDetector = HttpAPIAttackDetector.newInstance(agentProxy,
					xssProtection.getAttackDetection(), apiDefinition);
			xssAttackDetector.detect();
		}

		// Check OS Command Injection
		HttpAPIAttackProtection commandInjectionProtection = appProtection.getOsCommandInjectionProtection();
		if (commandInjectionProtection != null && commandInjectionProtection.isEnabled()) {
			HttpAPIAttackDetector commandInjectionAttackDetector = HttpAPIAttackDetector.newInstance(agentProxy,
					commandInjectionProtection.getAttackDetection(), apiDefinition);
			commandInjectionAttackDetector.detect();
		}

		// Check Code Injection
		HttpAPIAttackProtection codeInjectionProtection = appProtection.getCodeInjectionProtection();
		if (codeInjectionProtection != null && codeInjectionProtection.isEnabled()) {
			HttpAPIAttackDetector codeInjectionDetector = HttpAPIAttackDetector.newInstance(agentProxy,
					codeInjectionProtection.getAttackDetection(), apiDefinition);
			codeInjectionDetector.detect();
		}
		// Reached only when every blocking check above passed.
		checkReferer(apiDefinition);
	}

	private void checkReferer(HttpAPIDefinition apiDefinition) {

		// With malicious-referer monitoring off, nothing is parsed or recorded.
		if (! agentProxy.isMonitorMaliciousRefererEnable()) {
			return;
		}
		String refererURL = apiDefinition.getReferer();
		// Referers that URLUtil rejects are ignored rather than parsed.
		if (!URLUtil.isValid(refererURL)) {
			return;
		}
		UrlParser urlParser = new UrlParser(refererURL);
		try {
			Url url = (Url) urlParser.parse();
			// A malicious URL is recorded and the domain is not examined, so a request yields at
			// most one referer event.
			if (url.isMalicious()) {
				AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(MALICIOUS_REFERER_URL, apiDefinition);
				WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
				return;
			}
			Domain domain = (Domain) url.getDomain();
			if (!domain.isMalicious()) {
				return;
			}
			AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(MALICIOUS_REFERER_DOMAIN, apiDefinition);
			WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to check Referer URL : {0} ,Error Message : {1}",
					new Object[]{refererURL, e.getMessage()});
		}

	}

	/**
	 * Records the block when the exception is created, so every caller must throw the returned
	 * exception.
	 */
	private AppProtectionException newAppProtectionException(APIValidationErrorCode apiValidationErrorCode) {
		tracker.blocked(apiValidationErrorCode.getAttack());
		return new AppProtectionException(apiValidationErrorCode);
	}

	/**
	 * Returns null until a validation has run with path traversal protection enabled.
	 */
	public HttpAPIPathTraversalProtector getPathTraversalProtector() {
		return pathTraversalProtector;
	}

}
