/*
 * Checks an API request's URI against a path-traversal detection rule before the API runs, and
 * reports a suspected event after it runs if the URI matched. protectBeforeAPIAccess stores a
 * match in uriAttack, and protectAfterAPIAccess reads it through uriCarriesAttack, so the before
 * call must come first on the same instance for the after-access report to happen. When blocking
 * is configured, a match pushes a blocked event and throws instead of returning.
 */
package com.zoho.waf.api.protection.attack.pathtraversal;

import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.protection.attack.HttpAPIAttack;
import com.zoho.waf.api.protection.attack.HttpAPIAttackProtector;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.event.WAFOrgEvent;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inspects HTTP URI for the request since URI is under inspection,
 * in path traversal protection.
 */
public class HttpAPIPathTraversalProtector extends HttpAPIAttackProtector {

    private static final Logger LOGGER = Logger.getLogger(HttpAPIPathTraversalProtector.class.getName());

    private PathTraversalProtection pathTraversalProtection;
    /**
     * Set only when the before-access check finds a match and otherwise left null; its presence is
     * what triggers the after-access report.
     */
    private HttpAPIAttack uriAttack;

    /**
     * Hands the generic attack-protection settings and the API definition to the superclass; the
     * methods below read them back as attackProtection and inputHttpAPI.
     */
    public HttpAPIPathTraversalProtector(PathTraversalProtection pathTraversalProtection, HttpAPIDefinition inputHttpAPI) throws AttackProtectionException {
        super(pathTraversalProtection.getAttackProtection(), inputHttpAPI);
        this.pathTraversalProtection = pathTraversalProtection;
    }

    @Override
    protected Attack getAttackType() {
        return Attack.PATH_TRAVERSAL;
    }

    @Override
    protected AttackProtectionErrorCode getAttackBlockErrorCode() {
        return AttackProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED;
    }

    /**
     * Does nothing when URI inspection is off. A parse failure becomes an APIParseException, and a
     * validation failure becomes an AttackProtectionException with ATTACK_PROTECTION_FAILED; both
     * are logged with path, method and remote address. On a match, the method throws
     * PATH_TRAVERSAL_ATTACK_BLOCKED only if blocking is enabled, and otherwise returns normally.
     */
    public void protectBeforeAPIAccess() throws AttackProtectionException, RuleException, APIParseException {
        if (pathTraversalProtection.isUriInspectEnabled()) {
            ValidationResult result;
            try {
                result = Validator.validate(pathTraversalProtection.getURIAttackDetectionRule(), inputHttpAPI.getURI());
            } catch (ParseException e) {
                LOGGER.log(Level.SEVERE, "URI Parsing failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{inputHttpAPI.getPath(), inputHttpAPI.getMethod(), inputHttpAPI.getRemoteAddr()});
                throw new APIParseException(ParseErrorCode.REQUEST_PARSING_FAILED, e);
            } catch (ValidationException e) {
                LOGGER.log(Level.SEVERE, "URI Validation failed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{inputHttpAPI.getPath(), inputHttpAPI.getMethod(), inputHttpAPI.getRemoteAddr()});
                throw new AttackProtectionException(AttackProtectionErrorCode.ATTACK_PROTECTION_FAILED, e);
            }
            if (result.isMatched()) {
                // Recorded before the block decision, so a non-blocking configuration still leaves
                // the attack for protectAfterAPIAccess to report.
                uriAttack = new HttpAPIAttack(getAttackType(), inputHttpAPI.getURI(), inputHttpAPI, HttpRequestDefinition.HTTP_REQUEST_COMPONENT.URI);
                if (attackProtection.isBlockAttack()) {
                    AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("Path Traversal Attack", inputHttpAPI);
                    apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
                    // The HIGH-severity blocked event is pushed before the exception is thrown, so
                    // it is emitted even though the request never reaches the API.
                    pushBlockedEvent(apiAccessEvent, uriAttack);
                    LOGGER.log(Level.SEVERE, "Path Traversal Attack on Http URI Blocked.. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[]{inputHttpAPI.getPath(), inputHttpAPI.getMethod(), inputHttpAPI.getRemoteAddr()});
                    throw new AttackProtectionException(AttackProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED);
                }
            }
        }
    }

    /**
     * Pushed as suspected rather than blocked because the request already ran. Status 200 raises
     * severity to CRITICAL; any other status, for example 404 or 500, gives HIGH.
     */
    public void protectAfterAPIAccess(HttpResponseDefinition response) throws RuleException, APIParseException, APIValidationException {
        if (uriCarriesAttack()) {
            AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent("Path Traversal Attack", inputHttpAPI);
            if (response.getStatus() == 200) {
                apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.CRITICAL);
            } else {
                apiAccessEvent.setSeverity(WAFOrgEvent.SEVERITY_TYPE.HIGH);
            }
            pushSuspectedEvent(apiAccessEvent, uriAttack);
        }
    }

    private boolean uriCarriesAttack() {
        return uriAttack != null;
    }
}
