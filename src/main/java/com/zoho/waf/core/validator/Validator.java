/*
 * Base for all validators: holds the rule and the result, and by default validate only runs
 * validateAction, which does nothing until a subclass overrides it.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.error.ValidationException;

public abstract class Validator {
	
	protected Rule rule;
	/**
	 * Null until a subclass's validate assigns it.
	 */
	protected ValidationResult result;
	
	public Validator(Rule rule) {
		this.rule = rule;
	}
	
	public Rule getRule() {
		return rule;
	}

	
	public void setRule(Rule rule) {
		this.rule = rule;
	}
	public void validate() throws ValidationException, ParseException, RuleException {
		validateAction();
	}

	public void validateAction() throws ValidationException {
		
	}
	
	public ValidationResult getResult() {
		return result;
	}
	
	/**
	 * Picks the validator for the rule and input from the rule's engine manager, runs it, and
	 * returns its result.
	 */
	public static ValidationResult validate(Rule rule, Object input) throws ValidationException, ParseException, RuleException {
		Validator validator = rule.getRuleEngineManager().getValidatorInstance(rule,input);
		validator.validate();
		return validator.getResult();
	}
	
}
