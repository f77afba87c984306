/*
 * Runs an AuthenticationRule against a request. The provider named by the rule is looked up in the
 * registry and asked to authenticate, and its answer is combined with the rule's mode into the
 * matched flag. validateAction then runs the rule's true or false actions against the same input.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.AuthenticationProvider;
import com.zoho.waf.api.auth.AuthenticationProviderRegistry;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.List;
import java.util.logging.Logger;

public class AuthenticationValidator extends Validator {
    public static final Logger LOGGER = Logger.getLogger(AuthenticationValidator.class.getName());

    private AuthenticationRule authenticationRule;

    private AuthenticateAPI input;

    public AuthenticationValidator(Rule rule, Object input) {
        super(rule);
        this.authenticationRule = (AuthenticationRule) rule;
        // Both casts happen here, so a rule or input of another type fails at construction with
        // ClassCastException.
        this.input = (AuthenticateAPI) input;
    }

    @Override
    public void validate() throws ValidationException, ParseException, RuleException {
        result = new ValidationResult(authenticationRule, false);
        AuthenticationProvider authProvider = AuthenticationProviderRegistry.getAuthenticationProvider(authenticationRule.getAuthenticationProvider());
        boolean isMatched = authProvider.authenticate(authenticationRule, input);
        AuthenticationRule.AUTH_MODE authMode = authenticationRule.getAuthMode();
        // Any mode other than REQUIRED always matches, so an OPTIONAL rule whose authentication
        // fails still yields true. A null mode is treated like REQUIRED and follows the provider's
        // answer.
        if (isMatched || (authMode != null && AuthenticationRule.AUTH_MODE.REQUIRED != authMode)) {
            result.setMatched(true);
        }
        super.validate();
    }

    @Override
    public void validateAction() throws ValidationException {
        // When no actions are configured, nothing runs. A GeneralException from any action stops
        // the loop and is rethrown wrapped as ERROR_VALIDATION_ACTION.
        if (rule.getActions() != null) {
            List<Action> actions = null;
            if (result.isMatched()) {
                actions = rule.getTrueActions();
            } else {
                actions = rule.getFalseActions();
            }

            for (Action action : actions) {
                try {
                    action.doAction(input, rule, result);
                } catch (GeneralException e) {
                    throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
                }
            }
        }
    }
}
