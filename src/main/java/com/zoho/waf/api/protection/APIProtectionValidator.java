/*
 * Base for API protection checks: a subclass supplies checkProtection, and validate wraps its
 * boolean into a fresh ValidationResult for the rule before handing off to the inherited validate.
 * The rule and the API definition are fixed at construction. apiDefinition is protected so
 * subclasses can read the request from it.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Logger;

public abstract class APIProtectionValidator extends Validator {
    private static final Logger LOGGER = Logger.getLogger(APIProtectionValidator.class.getName());

    private HttpAPIProtectionRule rule;

    protected HttpAPIDefinition apiDefinition;


    public APIProtectionValidator(HttpAPIProtectionRule rule, HttpAPIDefinition httpAPI) {
        super(rule);
        this.rule = rule;
        this.apiDefinition = httpAPI;
        this.result = new ValidationResult(this, false);
    }


    public HttpAPIProtectionRule getProtectionRule() {
        return rule;
    }

    public HttpAPIDefinition getApiDefinition() {
        return apiDefinition;
    }

    @Override
    public void validate() throws ValidationException, ParseException, RuleException {
        // A new result is built on each run, so a verdict from an earlier call never carries over.
        // It must exist before checkProtection runs and before super.validate reads it.
        this.result = new ValidationResult(rule, false);
        boolean isMatched = checkProtection();
        result.setMatched(isMatched);
        super.validate();
    }

    public abstract boolean checkProtection() throws APIValidationException, APIParseException, RuleException;
}
