/*
 * Validates an array-like input element by element against a collection rule. The input becomes an
 * Object[] lazily, on first access: an Object[] is used as it is, and a Collection is copied with
 * toArray. iterateCollection walks the indices and wraps each element with its index in an
 * IndexValuePair. It passes each pair to validateObject and stops at the first result that
 * isValidMatch accepts.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ArrayRule;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.IndexValuePair;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Collection;

public class ArrayValidator extends CollectionInputValidator {

	private Object[] arrayObject = null;// Object array

	ArrayRule arrayCollectionRule;

	public ArrayValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
		arrayCollectionRule = (ArrayRule) rule;
	}

	/**
	 * Any other input type leaves arrayObject null, so getStringArray will retry the parse on
	 * every call.
	 */
	protected void parse() throws ParseException {
		if (input instanceof Object[]) {
			arrayObject = (Object[]) input;
		} else if (input instanceof Collection<?>) {
			arrayObject = ((Collection<?>) input).toArray();
		}
	}

	/**
	 * This method gets the Object[] array after parsing the input object
	 * 
	 * @return Object[] The parsed object
	 * @throws ParseException throws ParseException if any error occurs while
	 *                        parsing
	 */
	public Object[] getStringArray() throws ParseException {
		if (arrayObject == null) {
			parse();
		}
		return arrayObject;
	}

	@Override
	protected Object getParsedObject() throws ParseException {
		return getStringArray();
	}

	@Override
	protected int computeCollectionSize() throws ParseException {
		return getStringArray().length;
	}

	@Override
	protected boolean iterateCollection() throws ValidationException, ParseException, RuleException {
		boolean isMatched = false;

		// With an empty array the loop body never runs, and false is returned.
		for (int index = 0; index < getCollectionSize(); index++) {

			Object object = getObject(index);
			IndexValuePair entry = new IndexValuePair(index, object);
			isMatched = validateObject(entry);

			if (isValidMatch(isMatched)) {
				return isMatched;
			}
		}

		return isMatched;
	}

	/**
	 * Reads the cached array directly, so getStringArray must already have filled it.
	 */
	protected Object getObject(Integer index) {
		return arrayObject[index];
	}

}
