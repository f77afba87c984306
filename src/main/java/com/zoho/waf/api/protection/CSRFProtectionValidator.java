/*
 * Checks a request against CSRF by comparing the client ID cookie with a verification token that
 * the client sends back. The cookie name comes from the agent proxy and the token name comes from
 * the rule. The token must arrive in the body or a header, never in the query string. Missing
 * pieces raise APIValidationException, while a mismatched token returns false.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.http.CSRFTokenUtil;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.rule.RuleException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CSRFProtectionValidator extends APIProtectionValidator {

    private static final Logger LOGGER = Logger.getLogger(CSRFProtectionValidator.class.getName());
    private static final String SET_COOKIE = "Set-Cookie"; // NO I18N

    private static final Map<String, String> CSRF_TOKEN_CACHE = new HashMap<>();
    private CSRFProtectionRule csrfProtectionConfig;

    public CSRFProtectionValidator(CSRFProtectionRule config, HttpAPIDefinition apiDefinition) {
        super(config, apiDefinition);
        this.csrfProtectionConfig = config;
    }

    @Override
    public boolean checkProtection() throws APIValidationException, APIParseException, RuleException {
        String clientIdName =  null;
        try {
            // The agent must be initialised before any CSRF check. If it is not, the failure is
            // logged and reported as AGENT_NOT_INITIALIZED.
            clientIdName = WAFAgentProxy.getInstance().getClientIdName();
        } catch (WAFAgentException e) {
            LOGGER.log(Level.SEVERE, "Exception while WAFAgentProxyInstance", e);
            throw new APIValidationException(APIValidationErrorCode.AGENT_NOT_INITIALIZED);
        }
        String clientID = apiDefinition.getCookie(clientIdName);
        // A request without the cookie cannot be checked, so it is refused with
        // CSRF_TOKEN_NOT_FOUND rather than returning false.
        if (clientID == null) {
            LOGGER.log(Level.SEVERE, "CSRF Client Token not found. Http API : {0}, Method : {1}, Remote IP : {2}, Client ID Name: {3}",
                    new Object[]{apiDefinition.getPath(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), clientIdName});
            throw new APIValidationException(APIValidationErrorCode.CSRF_TOKEN_NOT_FOUND);
        }

        String csrfComponentName = csrfProtectionConfig.getVerificationIDName();
        // A token in the query string is rejected outright with INVALID_CSRF_TOKEN, even one that
        // would match.
        String value = apiDefinition.getValidatedQueryParameter(csrfComponentName);
        if (value != null) {
            LOGGER.log(Level.SEVERE, "CSRF Verification Token is not allowed to sent in query string. Http API : {0}, Method : {1}, Remote IP : {2}, Verification ID Name: {3}",
                    new Object[]{apiDefinition.getPath(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), csrfComponentName});
            throw new APIValidationException(APIValidationErrorCode.INVALID_CSRF_TOKEN);
        }
        // The body parameter takes precedence, and the header with the same name is consulted only
        // when the body has none.
        value = apiDefinition.getValidatedBodyParameter(csrfComponentName);
        if (value == null)  {
            value = apiDefinition.getHeader(csrfComponentName);
            if(value == null){
                LOGGER.log(Level.SEVERE, "CSRF Verification Token not found. Http API : {0}, Method : {1}, Remote IP : {2}, Verification ID Name: {3}",
                        new Object[]{apiDefinition.getPath(), apiDefinition.getMethod(), apiDefinition.getRemoteAddr(), csrfComponentName});
                throw new APIValidationException(APIValidationErrorCode.CSRF_TOKEN_NOT_FOUND);
            }
        }

        // The tokens must be exactly equal, case included. A match is final unless the rule
        // demands a user session, in which case CSRFTokenUtil decides. For example, cookie abc and
        // token abc with userSession true returns whatever isUserSessionCSRFToken reports.
        if(clientID.equals(value)) {
            if(csrfProtectionConfig.isUserSession()) {
                return CSRFTokenUtil.isUserSessionCSRFToken(apiDefinition, clientID);
            } else {
                return true;
            }
        }

        return false;
    }
}
