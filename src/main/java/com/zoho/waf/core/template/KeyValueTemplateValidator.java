/*
 * Checks a map-like input against a key-value template. Each key that the subclass reports is
 * looked up in the template. The matched component's value rule validates that key's value, and
 * the names of mandatory components seen are collected. An unknown key, or a collected set that
 * differs from the template's mandatory set, raises a template validation exception.
 */
package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.template.error.TemplateValidationErrorCode;
import com.zoho.waf.core.template.error.TemplateValidationException;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.StringOrPatternKeyMap;

import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the one of the implementation class of Validator used to validate the value against a KeyValueTemplate rule. If the
 * value has to be validated is like a object like map where values are accessed via key.
 * 
 *
 */

public abstract class KeyValueTemplateValidator extends TemplateValidator {

    private KeyValueTemplate keyValueTemplate;

    private static final Logger LOGGER = Logger.getLogger(KeyValueTemplateValidator.class.getName());

    public KeyValueTemplateValidator(ValueRule rule, Object input) {
	super(rule, input);
	// The template set by the superclass constructor must be a KeyValueTemplate, or this cast
	// throws.
	this.keyValueTemplate = (KeyValueTemplate) template;
    }

    /**
     * Validates the input.
     */
    @Override
    protected boolean compare() throws ValidationException, ParseException, RuleException {
	// The superclass result is discarded, so only its exceptions stop validation here.
	super.compare();
	// A set, so a mandatory name is counted once even when several input keys resolve to the same
	// component.
	TreeSet<String> mandatoryKeys = new TreeSet<String>();
	StringOrPatternKeyMap<String, TemplateComponent> keyValueMap = keyValueTemplate.getKeyValueMap();
	TemplateComponent component;
	for (String key : getKeys()) {
	    if ((component = keyValueMap.get(key)) != null) {
		validateTemplateValue(getObject(key), component.getValueRule());
		if (component.isMandatory()) {
		    mandatoryKeys.add(component.getName());
		}
	    } else {
		LOGGER.log(Level.SEVERE, "Extra key for Template:{0},key:{1}", new Object[] { template.getTemplateName(), key });
		// The first unknown key aborts, and later keys are left unvalidated.
		throw new TemplateValidationException(TemplateValidationErrorCode.TEMPLATE_EXTRA_KEY);
	    }

	}
	// This tests equality, not containment, and a null mandatory set skips the check: with
	// mandatory {a,b} and seen {a}, validation fails.
	if (keyValueTemplate.getMandatoryKeys() != null && !mandatoryKeys.equals(keyValueTemplate.getMandatoryKeys())) {
	    LOGGER.log(Level.SEVERE, "Missing mandatory key for {0} Template", template.getTemplateName());
	    throw new TemplateValidationException(TemplateValidationErrorCode.TEMPLATE_MISSING_MANDATOR_KEY);
	}
	return true;
    }

    protected abstract Set<String> getKeys();
}
