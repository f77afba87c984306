/*
 * Checks a list-like input against an IndexValueTemplate. It first runs the inherited size check,
 * then matches each element by its position. Where the template has an index map, an element goes
 * to the component whose Range contains its index; otherwise every element goes to one rule shared
 * by all elements. Subclasses supply parsing, the element count and element lookup by Integer
 * index.
 */
package com.zoho.waf.core.template;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.template.error.TemplateValidationErrorCode;
import com.zoho.waf.core.template.error.TemplateValidationException;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.Range;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is the one of the implementation class of Validator used to validate the value against a IndexValueTemplate rule. If the
 * value has to be validated is Collection like(Array or list).
 * 
 *
 */
public abstract class IndexValueTemplateValidator extends TemplateValidator {

    private IndexValueTemplate indexValueTemplate;

    private static final Logger LOGGER = Logger.getLogger(IndexValueTemplateValidator.class.getName());

    public IndexValueTemplateValidator(ValueRule rule, Object input) {
	super(rule, input);
	// The template resolved by the parent constructor must be an IndexValueTemplate, or this cast
	// throws ClassCastException.
	this.indexValueTemplate = (IndexValueTemplate) template;
    }

    /**
     * Validates the input.
     */
    @Override
    protected boolean compare() throws ValidationException, ParseException, RuleException {
	// Runs the max size check first; that check calls computeCollectionSize, which parses the
	// input on first use.
	super.compare();
	Map<Range, TemplateComponent> indexMap = indexValueTemplate.getIndexMap();
	if (indexMap != null) {
	    for (int i = 0; i < computeCollectionSize(); i++) {
		boolean rangeFound = false;
		// Only the first range found to contain i is used, because of the break.
		// validateTemplateValue either returns true or throws, so rangeFound stays false only when
		// no range contains i.
		for (Map.Entry<Range, TemplateComponent> entry : indexMap.entrySet()) {
		    if (entry.getKey().contains(i)) {
			rangeFound = validateTemplateValue(getObject(i), entry.getValue().getValueRule());
			break;
		    }
		}
		// An index outside every configured range is an extra value. With a three-element array
		// and ranges covering only indexes 0 and 1, elements 0 and 1 are validated and then i = 2
		// throws here.
		if (!rangeFound) {
		    LOGGER.log(Level.SEVERE, "Extra values:{0} found for Indexed Template:{1}",
			    new Object[] { getObject(i), template.getTemplateName() });
		    throw new TemplateValidationException(TemplateValidationErrorCode.TEMPLATE_EXTRA_VALUE_FOUND);
		}
	    }
	} else if (indexValueTemplate.getHomogenousArrayRule() != null) {
	    // When the template has neither an index map nor a shared rule, only the size check
	    // applies.
	    for (int i = 0; i < computeCollectionSize(); i++) {
		validateTemplateValue(getObject(i), indexValueTemplate.getHomogenousArrayRule());
	    }
	}
	return true;
    }
}
