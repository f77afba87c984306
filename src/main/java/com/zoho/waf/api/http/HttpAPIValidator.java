/*
 * Runs one incoming HTTP request through a fixed chain of checks: ingress-policy checks for each
 * request component, a lookup of the configured API rule for the request, and then domain, remote
 * IP, content length, header, cookie, query, body, authentication, CSRF, framing, CORS,
 * authorization, cache and captcha checks. Each failing check logs and throws, so later checks do
 * not run. If an API rule matches, it is stored on the WAFAPITransaction instance, the request
 * definition and the access tracker before any per-API check runs. If no API rule matches, every
 * check that reads it is skipped. validate() records an APIValidationException as a block on the
 * tracker and rethrows it.
 */
package com.zoho.waf.api.http;

import com.zoho.waf.agent.AppProtection;
import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.agent.http.HttpAPIAccessTracker;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.WAFAppAPIConfiguration;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthenticationValidator;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.api.protection.AuthorizationValidator;
import com.zoho.waf.api.protection.CORSAPIProtectionRule;
import com.zoho.waf.api.protection.CORSAPIProtectionValidator;
import com.zoho.waf.api.protection.CSRFProtectionRule;
import com.zoho.waf.api.protection.CSRFProtectionValidator;
import com.zoho.waf.api.protection.CaptchaProtectionRule;
import com.zoho.waf.api.protection.CaptchaProtectionValidator;
import com.zoho.waf.api.protection.FramingProtectionRule;
import com.zoho.waf.api.protection.FramingProtectionValidator;
import com.zoho.waf.api.protection.HttpCacheProtectionRule;
import com.zoho.waf.api.protection.HttpCacheProtectionValidator;
import com.zoho.waf.api.protection.RemoteIPProtectionRule;
import com.zoho.waf.api.protection.RemoteIPProtectionValidator;
import com.zoho.waf.api.protection.UserProtectionValidator;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.HttpRequestDefinition.HTTP_REQUEST_COMPONENT;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;

import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bound to one HttpAPIDefinition at construction, so an instance validates only that request.
 */
public class HttpAPIValidator {

	private static final Logger LOGGER = Logger.getLogger(HttpAPIValidator.class.getName());
	/**
	 * Event name used when a remote IP flagged as malicious is recorded as a suspected event and
	 * the request is allowed to go on.
	 */
	private static final String MALICIOUS_IP_ACCESS = "Malicious IP Access";
  private WAFAgentProxy agentProxy;
  /**
   * May be null; it is read only as the fallback source of the remote IP rule for monitoring.
   */
  private AppProtection appProtection;
  private HttpAPIDefinition inputAPIDefinition;
  /**
   * Stays null when the app has no ingress policies; validateCustomProtection then does nothing,
   * and RequestBodyValidation is handed null.
   */
  private HttpAPICustomProtectionValidator customProtectionValidator;
  private HttpAPIAccessTracker httpAPIAccessTracker;

	/**
	 * App protection and ingress policies are read from the proxy's app once, here, and are not
	 * re-read during validation.
	 */
	public HttpAPIValidator(WAFAgentProxy proxy, HttpAPIDefinition apiDefinition, HttpAPIAccessTracker httpAPIAccessTracker) {
    this.agentProxy = proxy;
    this.appProtection = agentProxy.getWAFApp().getAppProtection();
    this.inputAPIDefinition = apiDefinition;
    this.httpAPIAccessTracker = httpAPIAccessTracker;

    if (agentProxy.getWAFApp().getIngressPolicies() != null) {
      this.customProtectionValidator = new HttpAPICustomProtectionValidator(apiDefinition, agentProxy.getWAFApp().getIngressPolicies());
    }
	}

	/**
	 * Only APIValidationException is caught and reported to the tracker before being rethrown; any
	 * other exception passes through with no block recorded.
	 */
	public void validate() throws APIValidationException, ParseException, RuleException {

		try {
			validateInput();
		} catch (APIValidationException e) {

			Attack attack = getAttackFromAPIValidationException(e);

			if (attack != null) {
				httpAPIAccessTracker.blocked(attack);
			} else {
				httpAPIAccessTracker.blocked();
			}

			// Rethrown so the caller still sees the failure after it has been tracked.
			throw e;
		}
		
	}
	
	/**
	 * Walks a fixed cause chain: CUSTOM_PROTECTION_VALIDATION_FAILED, caused by a
	 * ValidationException with ERROR_VALIDATION_ACTION, caused by a ValidationException with
	 * ERROR_INVALID_INPUT. The matched rule's first attack is then used. If any link differs, or
	 * the rule's attack list is null, the error code's own attack is returned instead, and that
	 * may be null.
	 */
	private Attack getAttackFromAPIValidationException(APIValidationException e) {
		
		// Assumes the error code is an APIValidationErrorCode; any other type makes this cast
		// throw ClassCastException.
		APIValidationErrorCode apiValidationErrorCode = (APIValidationErrorCode) e.getErrorCode();
		
		if (apiValidationErrorCode == APIValidationErrorCode.CUSTOM_PROTECTION_VALIDATION_FAILED) {
			
			if (e.getCause() instanceof ValidationException) {
				
				ValidationException ve = (ValidationException) e.getCause();
				
				if (ve.getErrorCode() == ValidatorErrorCode.ERROR_VALIDATION_ACTION) {
					
					if (ve.getCause() instanceof ValidationException) {
					
						ve = (ValidationException) ve.getCause();
							
						if (ve.getErrorCode() == ValidatorErrorCode.ERROR_INVALID_INPUT) {
								
							ValidationResult vr = ve.getValidationResult();
							Rule rule = vr.getRule();
								
							if (rule.getAttacks() != null) {
								// An empty attack list yields null, which records a plain block
								// and skips the error-code fallback. Only the first attack is
								// reported, even when a rule lists several.
								return rule.getAttacks().isEmpty() ? null : rule.getAttacks().get(0);
							}
						}
					}
				}
			}
		}

		// Also reached whenever any link of the cause chain above does not match.
		return apiValidationErrorCode.getAttack();
	}

	/**
	 * Steps run in a fixed order, and the first failure stops everything after it. A CORS response
	 * that is already committed ends the method early, so any check that must run for every
	 * request belongs before the CORS step.
	 */
	public void validateInput() throws APIValidationException, ParseException, RuleException {

  	// Captured once and used only in log messages.
  	String uri = inputAPIDefinition.getPath();
    String method = inputAPIDefinition.getMethod();
    String remoteIP = inputAPIDefinition.getRemoteAddr();

    // validate custom protection
    validateCustomProtection(HTTP_REQUEST_COMPONENT.REMOTE_IP);
    // These component checks run before the API lookup, so ingress policies apply even to requests
    // with no configured API. Body and file components are checked later, either by
    // RequestBodyValidation or by the branch for requests with no matched API.
    validateCustomProtection(HTTP_REQUEST_COMPONENT.URI);
    validateCustomProtection(HTTP_REQUEST_COMPONENT.METHOD);
    validateCustomProtection(HTTP_REQUEST_COMPONENT.SCHEME);
    validateCustomProtection(HTTP_REQUEST_COMPONENT.DOMAIN);
    validateCustomProtection(HTTP_REQUEST_COMPONENT.PORT);
    validateCustomProtection(HTTP_REQUEST_COMPONENT.HEADER);
    validateCustomProtection(HTTP_REQUEST_COMPONENT.COOKIE);
    validateCustomProtection(HTTP_REQUEST_COMPONENT.QUERY_STRING);
    validateCustomProtection(HTTP_REQUEST_COMPONENT.QUERY_PARAM);
    validateCustomProtection(HTTP_REQUEST_COMPONENT.PARAM);

    Optional<WAFAppHttpAPI> httpAPIOptional;

    try {
      // An APIException from the lookup is logged and rewrapped as API_LOOKUP_FAILED, so
      // validate() records it as a block.
      httpAPIOptional = lookupAPI(inputAPIDefinition);

    } catch(APIException e) {
      LOGGER.log(Level.SEVERE, "API lookup failed. Http Path : {0}, Method : {1}, Remote_IP: {2}", new Object[] {uri, method, remoteIP});
      throw new APIValidationException(APIValidationErrorCode.API_LOOKUP_FAILED, e);
    }

		// Register the matched HTTP API with the transaction, request definition and access tracker
		if (httpAPIOptional.isPresent()) {
			
			final WAFAppHttpAPI httpAPI = httpAPIOptional.get();
			// The matched API is registered before the domain check and every later check, so each
			// of them runs with it already set.
			WAFAPITransaction wafapiTransaction = WAFAPITransaction.getInstance();
			wafapiTransaction.setCurrentAppAPI(httpAPI);
      inputAPIDefinition.setAppAPI(httpAPI);

			httpAPIAccessTracker.setHttpAPIRule(httpAPI);
		}

    // validate domain
    Optional<Rule> domainRuleOptional = httpAPIOptional.map(WAFAppHttpAPI::getDomainRule);

    // Optional.map turns a null domain rule into an empty Optional, so this check runs only when
    // an API matched and it defines a domain rule.
    if (domainRuleOptional.isPresent()) {

    	Rule domainRule = domainRuleOptional.get();
    	ValidationResult result;
      String domainValue = inputAPIDefinition.getServerName();

    	// A parse error becomes DOMAIN_PARSING_FAILED, a validator error becomes
    	// DOMAIN_VALIDATION_FAILED, and a clean result that does not match becomes INVALID_DOMAIN.
    	try {
    		result = Validator.validate(domainRule, domainValue);

    	} catch (ParseException e) {
	    	LOGGER.log(Level.SEVERE, "Domain parsing failed. Http API : {0}, Method : {1}, Domain: {2}", new Object[]{uri, method, domainValue});
	    	throw new APIParseException(ParseErrorCode.DOMAIN_PARSING_FAILED, e);

	    } catch (ValidationException e){
	    	LOGGER.log(Level.SEVERE, "Domain validation failed. Http API : {0}, Method : {1}, Domain: {2}", new Object[]{uri, method, domainValue});
	    	throw new APIValidationException(APIValidationErrorCode.DOMAIN_VALIDATION_FAILED, e);
	    }
    	
      if (!result.isMatched()) {
      	LOGGER.log(Level.SEVERE, "Invalid domain value is passed. Http API : {0}, Method : {1}, Domain: {2}", new Object[]{uri, method, domainValue});
      	throw new APIValidationException(APIValidationErrorCode.INVALID_DOMAIN);
      }
    }

		//REMOTE_IP::HANDLING MALICIOUS IP ACCESS IN API LEVEL IF DEFINED
		RemoteIPProtectionRule apiRemoteIpProtectionRule = httpAPIOptional.map(WAFAppHttpAPI::getRemoteIPProtectionRule).orElse(null);
    
		// An enabled API-level rule can block the request with INVALID_REMOTE_IP. Otherwise the
		// app-level rule is used only for monitoring, which never blocks.
		if (apiRemoteIpProtectionRule != null && apiRemoteIpProtectionRule.isEnabled()) {
			final RemoteIPProtectionValidator remoteIpValidator = new RemoteIPProtectionValidator(agentProxy, apiRemoteIpProtectionRule, inputAPIDefinition);
      if (! remoteIpValidator.checkProtection()) {
	      LOGGER.log(Level.SEVERE, "Remote IP validation failed. Http API : {0}, Method : {1}, Remote_IP: {2}", new Object[] {uri, method, remoteIP});
	      throw new APIValidationException(APIValidationErrorCode.INVALID_REMOTE_IP);
      }

			// Runs only after the IP has passed the check above.
			monitorMaliciousRemoteIP(apiRemoteIpProtectionRule, remoteIP);

		} else if (appProtection != null) {
			
			// This rule may be null; monitorMaliciousRemoteIP treats null as a rule that does not
			// block malicious IPs.
			RemoteIPProtectionRule appRemoteIpProtectionRule = appProtection.getRemoteIPProtectionRule();
			monitorMaliciousRemoteIP(appRemoteIpProtectionRule, remoteIP);
		}

		// The API's own content-length header rule takes precedence, and the agent default is used
		// otherwise. If both are null, no content-length check runs. This step runs even when no
		// API matched.
		WAFAppHttpAPIRequestHeader contentLengthHeader = httpAPIOptional.map(WAFAppHttpAPI::getContentLengthRequestHeader).orElse(null);

    if (contentLengthHeader == null) {
      contentLengthHeader = agentProxy.getDefaultContentLengthHeader();
    }

    if (contentLengthHeader != null) {
      HttpRequestHeaderValidator requestHeaderValidator = new HttpRequestHeaderValidator(agentProxy, inputAPIDefinition, contentLengthHeader);
      // Not gated by isHeaderValidationEnabled, unlike the full header validation below.
      requestHeaderValidator.validatingContentLengthRequestHeader();
    }

    // validate request header
    if (httpAPIOptional.isPresent() && agentProxy.isHeaderValidationEnabled()) {
      // Needs both a matched API and header validation turned on in the agent.
      HttpRequestHeaderValidator requestHeaderValidator = new HttpRequestHeaderValidator(agentProxy, inputAPIDefinition, httpAPIOptional.get());
      requestHeaderValidator.validate();
    }

    // validate cookie parameters
    if (httpAPIOptional.isPresent() && agentProxy.isCookieValidationEnabled()) {
      HttpRequestCookieValidator requestCookieValidator = new HttpRequestCookieValidator(agentProxy, inputAPIDefinition, httpAPIOptional.get());
      requestCookieValidator.validate();
    }

    // validate query parameters
    if (httpAPIOptional.isPresent()) {
      // Has no agent flag, so it runs whenever an API matched. It reads the request's own query
      // parameter map.
      HttpRequestQueryParamValidator requestParamValidator = new HttpRequestQueryParamValidator(agentProxy, inputAPIDefinition, httpAPIOptional.get(), inputAPIDefinition.getQueryParameterMap());
      requestParamValidator.validate();
    }

		// Declared outside the branch so that the deferred body step near the end can reuse it. It
		// stays null when no API matched or body validation is off.
		RequestBodyValidation requestBodyValidation = null;

    // Validate body parameters and file uploads
    if (httpAPIOptional.isPresent()) {
      if (agentProxy.isBodyValidationEnabled()) {
	      requestBodyValidation = new RequestBodyValidation(agentProxy, httpAPIOptional.get(), customProtectionValidator, inputAPIDefinition, httpAPIAccessTracker);
				
				// If validateBodyLast() is false, the body is parsed and validated now. If it is
				// true, both steps wait until after the cache check. parse() always runs before
				// validate().
				if (! requestBodyValidation.validateBodyLast()) {
					requestBodyValidation.parse();
					requestBodyValidation.validate();
				}
      }
    } else {
      // With no matched API, body and file content are checked only by the custom policies. With a
      // matched API but body validation off, neither these calls nor RequestBodyValidation run.
      validateCustomProtection(HTTP_REQUEST_COMPONENT.BODY_PARAM);
      validateCustomProtection(HTTP_REQUEST_COMPONENT.FILE);
		}

    // Authenticate request
    AuthenticationRule authenticationRule = httpAPIOptional.map(WAFAppAPI::getAuthenticationRule).orElse(null);

    // A ParseException becomes REQUEST_PARSING_FAILED, a validator error becomes
    // AUTHENTICATION_FAILED, and a result that does not match also becomes AUTHENTICATION_FAILED.
    if (authenticationRule != null && authenticationRule.isEnabled()) {
      ValidationResult result;

      try {
        AuthenticationValidator authenticationValidator = new AuthenticationValidator(authenticationRule, inputAPIDefinition);
        authenticationValidator.validate();
        result = authenticationValidator.getResult();

      } catch (ParseException e) {
        LOGGER.log(Level.SEVERE, "Http Request parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{uri, method, remoteIP});
        throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);

      } catch (ValidationException e){
        LOGGER.log(Level.SEVERE, "Authentication. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{uri, method, remoteIP});
        throw new APIValidationException(APIValidationErrorCode.AUTHENTICATION_FAILED, e);
      }

      if (!result.isMatched()) {
      	LOGGER.log(Level.SEVERE, "Authentication Failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{uri, method, remoteIP});
      	throw new APIValidationException(APIValidationErrorCode.AUTHENTICATION_FAILED);
      }

      // Session Handling
      UserProtectionValidator userProtection = new UserProtectionValidator(agentProxy, inputAPIDefinition);
      // Reached only after authentication has succeeded.
      userProtection.checkProtection();
    }

    // CSRF
    CSRFProtectionRule csrfRule = httpAPIOptional.map(WAFAppHttpAPI::getCSRFfProtectionRule).orElse(null);

    // An enabled rule that fails its check throws CSRF_PROTECTION_VALIDATION_FAILED. The else
    // branch also runs when no API matched or the rule is disabled, but only for a request that is
    // not a write API and is a web API.
    if (csrfRule != null && csrfRule.isEnabled()) {
	    CSRFProtectionValidator csrfProtection = new CSRFProtectionValidator(csrfRule, inputAPIDefinition);
      
      if (! csrfProtection.checkProtection()) {
	      LOGGER.log(Level.SEVERE, "CSRF Protection Check Failed. Http API : {0}, Method : {1}, Remote IP : {2}, Client ID Name: {3}, Verification ID Name: {4}", new Object[]{inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(),inputAPIDefinition.getRemoteAddr(), agentProxy.getClientIdName(), csrfRule.getVerificationIDName()});
	      throw new APIValidationException(APIValidationErrorCode.CSRF_PROTECTION_VALIDATION_FAILED);
      }

    } else if (! inputAPIDefinition.isWriteAPI() && inputAPIDefinition.isWebHttpAPI()) {
      CSRFTokenUtil.validateAndSetCSRFCookie(agentProxy.getClientIdName(), inputAPIDefinition);
    }

    //FRAME PROTECTION::API
    FramingProtectionRule framingProtectionRule = httpAPIOptional.map(WAFAppHttpAPI::getFramingProtectionRule).orElse(null);
    if (framingProtectionRule != null && framingProtectionRule.isEnabled()) {
			FramingProtectionValidator protection = new FramingProtectionValidator(framingProtectionRule, inputAPIDefinition);
			protection.checkProtection();
		}

		// checkProtection may commit the response itself. In that case the secure headers,
		// authorization, cache, deferred body and captcha steps below are all skipped.
		CORSAPIProtectionRule corsRule = httpAPIOptional.map(WAFAppHttpAPI::getCORSProtectionRule).orElse(null);
		if (corsRule != null && corsRule.isEnabled()) {
		  CORSAPIProtectionValidator protection = new CORSAPIProtectionValidator(corsRule, inputAPIDefinition);
			protection.checkProtection();
			//COMMITTED STATE REFERS THE REQUEST IS HANDLED FROM CORS MODULE
			if (inputAPIDefinition.getResponse().isCommitted()) {
				return;
			}
		}

    // These headers are set before authorization runs, so they are applied before that check and
    // every later one.
    Map<String, String> safeHeaders = httpAPIOptional.map(WAFAppHttpAPI::getSecureResponseHeaders).orElse(null);

		if(safeHeaders != null) {
			for(Map.Entry<String, String> header: safeHeaders.entrySet()) {
        inputAPIDefinition.getResponse().setHeader(header.getKey(), header.getValue());
      }
    }

    // Authorization
    AuthorizationRule authorizationRule = httpAPIOptional.map(WAFAppAPI::getAuthorizationRule).orElse(null);

    // There is no isEnabled check here: any non-null rule runs. A non-null rule implies a matched
    // API, so httpAPIOptional.get() cannot throw.
    if (authorizationRule != null) {
			ValidationResult result;

      try {
        AuthorizationValidator authorizationValidator = new AuthorizationValidator(authorizationRule, inputAPIDefinition, httpAPIOptional.get());
        authorizationValidator.validate();
        result = authorizationValidator.getResult();

      } catch (ParseException e) {
        LOGGER.log(Level.SEVERE, "Http Request parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{uri, method, remoteIP});
        throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);

      } catch (ValidationException e){
        LOGGER.log(Level.SEVERE, "Authorization Failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{uri, method, remoteIP});
        throw new APIValidationException(APIValidationErrorCode.AUTHORIZATION_FAILED, e);
      }

      if (!result.isMatched()) {
      	LOGGER.log(Level.SEVERE, "Authorization Failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{uri, method, remoteIP});
      	throw new APIValidationException(APIValidationErrorCode.AUTHORIZATION_FAILED);
      }
    }

    //CACHE CONTROL PROTECTION::API
    HttpCacheProtectionRule httpCacheControlRule = httpAPIOptional.map(WAFAppHttpAPI::getHttpCacheProtectionRule).orElse(null);
		if (httpCacheControlRule != null && httpCacheControlRule.isEnabled()) {
		  HttpCacheProtectionValidator httpCacheControlValidator = new HttpCacheProtectionValidator(httpCacheControlRule, inputAPIDefinition);
			httpCacheControlValidator.checkProtection();
		}

		// The validateBodyLast() check is repeated, and the object is non-null only if it was
		// built above, so the body is parsed and validated at most once per request.
		if (agentProxy.isBodyValidationEnabled() && requestBodyValidation != null && requestBodyValidation.validateBodyLast()) {
			requestBodyValidation.parse();
			requestBodyValidation.validate();
		}

		//CAPTCHA PROTECTION
		CaptchaProtectionRule captchaProtectionRule = httpAPIOptional.map(WAFAppHttpAPI::getCaptchaProtectionRule).orElse(null);

    // As with authorization, any non-null rule runs. A pass marks the request as HIP-verified.
    if (captchaProtectionRule != null) {
      CaptchaProtectionValidator captchaProtectionValidator = new CaptchaProtectionValidator(captchaProtectionRule, inputAPIDefinition);
      
      if (! captchaProtectionValidator.checkProtection()) {
	      LOGGER.log(Level.SEVERE, "CAPTCHA Protection Check Failed. Http API : {0}, Method : {1}, Remote IP : {2}, Provider Name: {3}", new Object[]{inputAPIDefinition.getPath(), inputAPIDefinition.getMethod(),inputAPIDefinition.getRemoteAddr(), captchaProtectionRule.getCaptchaProviderName()});
	      throw new APIValidationException(APIValidationErrorCode.CAPTCHA_PROTECTION_VALIDATION_FAILED);
      }

      inputAPIDefinition.setHIPVerified(true);
    }
	}

	/**
	 * Monitors only when the rule is null or does not block malicious IPs, and the agent's
	 * monitoring flag is on. A malicious IP is then recorded as a suspected event on the
	 * transaction, and the request is not stopped.
	 */
	private void monitorMaliciousRemoteIP(RemoteIPProtectionRule remoteIpProtectionRule, String remoteIP) {

		if ((remoteIpProtectionRule == null || ! remoteIpProtectionRule.isBlockMalicious()) && agentProxy.isMonitorMaliciousRemoteIPEnable()) {
					
			IP ip = new IP(remoteIP);
			if (ip.isMalicious()) {
			  AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(MALICIOUS_IP_ACCESS, inputAPIDefinition);
				WAFAPITransaction.getInstance().trackSuspectedEvent(apiAccessEvent);
			}
		}
	}

  // Lookup API, learn API if not found and API discovery is enabled
  private Optional<WAFAppHttpAPI> lookupAPI(HttpAPIDefinition inputAPIDefinition) throws APIValidationException, APIException {

    // With both API security and discovery off, an empty result is returned. Every per-API check
    // is then skipped, with no lookup at all.
    if (!agentProxy.isEnabledAPISecurity() && !agentProxy.isApiDiscoveryEnabled()) {
      return Optional.ofNullable(null);
    }

    WAFAppHttpAPI appHttpAPI = lookupConfiguredAPI(inputAPIDefinition);
    
    // For example, with security on and discovery off, an unknown path throws API_NOT_FOUND. With
    // discovery on, the same path goes to learnAPI, and an empty Optional is returned.
    if (agentProxy.isEnabledAPISecurity() && appHttpAPI == null && !agentProxy.isApiDiscoveryEnabled()) {
      LOGGER.log(Level.SEVERE, "API rule not found for the request uri : {0} & method : {1}", new Object[]{inputAPIDefinition.getPath(), inputAPIDefinition.getMethod()});
      throw new APIValidationException(APIValidationErrorCode.API_NOT_FOUND);
    }

    if (agentProxy.isApiDiscoveryEnabled() && appHttpAPI == null) {
      learnAPI(inputAPIDefinition);
    }

    return Optional.ofNullable(appHttpAPI);
  }

  /**
   * Returns null when there is no configuration for the request's protocol. Otherwise the result
   * is cast, so that configuration is expected to return WAFAppHttpAPI instances.
   */
  private WAFAppHttpAPI lookupConfiguredAPI(HttpAPIDefinition inputAPIDefinition) throws APIException {

    WAFAppAPIConfiguration httpAPIConfiguration = agentProxy.getWAFApp().getAppAPIConfiguration().getProtocolConfiguration(inputAPIDefinition.getAPIProtocol());

    if (httpAPIConfiguration != null) {
      return (WAFAppHttpAPI) httpAPIConfiguration.getAPI(inputAPIDefinition);
    }

    LOGGER.log(Level.SEVERE, "API rule not found for the protocol : {0}", inputAPIDefinition.getAPIProtocol());
    return null;
  }

  /**
   * Passes an unmatched request to the protocol configuration's handleAPINotFound. If there is no
   * configuration, it only logs.
   */
  private void learnAPI(HttpAPIDefinition inputAPIDefinition) throws APIException, APIValidationException {

    WAFAppAPIConfiguration httpAPIConfiguration = agentProxy.getWAFApp().getAppAPIConfiguration().getProtocolConfiguration(inputAPIDefinition.getAPIProtocol());

    if (httpAPIConfiguration != null) {
      httpAPIConfiguration.handleAPINotFound(inputAPIDefinition);
    } else {
      LOGGER.log(Level.SEVERE, "API rule not found for the protocol : {0}", inputAPIDefinition.getAPIProtocol());
    }
  }

  /**
   * Does nothing when no ingress policies were present at construction.
   */
  private void validateCustomProtection(HTTP_REQUEST_COMPONENT httpRequestComponent) throws ParseException, APIValidationException, RuleException {
    if (customProtectionValidator != null) {
      customProtectionValidator.validateComponent(httpRequestComponent);
    }
  }
}
