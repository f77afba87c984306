/*
 * Runs an AuthorizationRule. The provider named by the rule is fetched from the registry and given
 * the rule, the request input and the HTTP API, and its boolean becomes the matched flag
 * unchanged. validateAction then runs the rule's true actions on a match and its false actions
 * otherwise.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.AuthorizationProvider;
import com.zoho.waf.api.auth.AuthorizationProviderRegistry;
import com.zoho.waf.api.http.WAFAppHttpAPI;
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

public class AuthorizationValidator extends Validator {
    public static final Logger LOGGER = Logger.getLogger(AuthorizationValidator.class.getName());

    private AuthorizationRule authorizationRule;

    private AuthenticateAPI input;
    /**
     * Handed to the provider together with the input on each validate call.
     */
    private WAFAppHttpAPI httpAPI;


    public AuthorizationValidator(Rule rule, Object input, WAFAppHttpAPI httpApi) {
        super(rule);
        this.authorizationRule = (AuthorizationRule) rule;
        // The casts happen once here, so a rule or input of another type fails at construction.
        this.input = (AuthenticateAPI) input;
        this.httpAPI = httpApi;
    }


    @Override
    public void validate() throws ValidationException, ParseException, RuleException {
        // A fresh result is built on each run so a previous verdict cannot leak into this one.
        result = new ValidationResult(authorizationRule, false);
        AuthorizationProvider authProvider = AuthorizationProviderRegistry.getAuthorizationProvider(authorizationRule.getAuthorizationProvider());
        boolean isMatched = authProvider.authorize(authorizationRule, input, httpAPI);
        result.setMatched(isMatched);
        super.validate();
    }

    @Override
    public void validateAction() throws ValidationException {
        // When no actions are configured, nothing runs. Actions execute in list order, and the
        // first GeneralException aborts the rest and surfaces as a ValidationException with
        // ERROR_VALIDATION_ACTION.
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
