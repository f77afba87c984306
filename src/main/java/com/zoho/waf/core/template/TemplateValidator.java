/*
 * Base for validators that check a key- or index-addressed input against a named Template. The
 * constructor resolves the template from the rule's reference, and compare rejects inputs holding
 * more entries than the template's max size. validateTemplateValue runs one value through a
 * component rule and turns every failure into a TemplateValidationException. Subclasses parse the
 * input and supply computeCollectionSize and getObject, and their compare overrides call this one
 * first.
 */
package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.template.error.TemplateValidationErrorCode;
import com.zoho.waf.core.template.error.TemplateValidationException;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.ValueValidator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the one of the implementation class of Validator used to validate the value against a Template rule.
 * 
 *
 */
public abstract class TemplateValidator extends ValueValidator {

    /**
     * Set once in the constructor; subclasses cast it to the concrete template type they expect.
     */
    public Template template;

    private static final Logger LOGGER = Logger.getLogger(TemplateValidator.class.getName());

    public TemplateValidator(ValueRule rule, Object input) {
	super(rule, input);
	// Looks the template up by the string form of the rule's reference, through the rule engine
	// manager that the rule carries.
	this.template = valueRule.getRuleEngineManager().getTemplate(valueRule.getReference().toString());
    }

    /**
     * Validates the input.
     */
    @Override
    protected boolean compare() throws ValidationException, ParseException, RuleException {
	// The limit is the template's max size, which Template sets to 10 when the configured value
	// reads as -1. With that default an input of 11 entries fails here, while 10 entries pass.
	if (computeCollectionSize() > template.getMaxSize()) {
	    LOGGER.log(Level.SEVERE, "Extra values found for Indexed Template:{0}", template.getTemplateName());
	    throw new TemplateValidationException(TemplateValidationErrorCode.TEMPLATE_EXTRA_VALUE_FOUND);
	}
	return true;
    }

    /**
     * Returns true when the value matches or when the rule is null; every failure is thrown, so it
     * never returns false.
     */
    protected boolean validateTemplateValue(Object object, Rule rule) throws TemplateValidationException, RuleException {
	if (rule != null) {
	    ValidationResult result;
	    try {
		result = Validator.validate(rule, object);
	    } catch (ParseException e) {
		LOGGER.log(Level.SEVERE, "Template value Parsing failed. Template Name:{0}, Input Object:{1}",
			new Object[] { template.getTemplateName(), object });
		throw new TemplateValidationException(TemplateValidationErrorCode.TEMPLATE_COMPONENT_VALUE_PARSING_FAILED, e);
	    } catch (ValidationException e) {
		LOGGER.log(Level.SEVERE, "Template value Validation failed. Template Name:{0}, Input Object:{1}",
			new Object[] { template.getTemplateName(), object });
		throw new TemplateValidationException(TemplateValidationErrorCode.TEMPLATE_COMPONENT_INVALID_VALUE, e);
	    }
	    // A non-matching result carries no cause but shares the invalid-value code with validation
	    // errors.
	    if (!result.isMatched()) {
		LOGGER.log(Level.SEVERE, "Invalid Template Value. Template Name:{0}, Input Object:{1}",
			new Object[] { template.getTemplateName(), object });
		throw new TemplateValidationException(TemplateValidationErrorCode.TEMPLATE_COMPONENT_INVALID_VALUE);
	    }
	}
	return true;
    }

    public Template getTemplate() {
	return template;
    }

    protected abstract int computeCollectionSize() throws ParseException;

    /**
     * The key is an Integer index for array inputs and a String key for map-like inputs.
     */
    protected abstract Object getObject(Object key);
}
