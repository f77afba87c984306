package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.BooleanType;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.WAFCommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class validates a boolean input (a Boolean or a true/false String)
 * against a value rule.
 */
public class BooleanValidator extends ValueValidator {

	/**
	 * The BooleanType
	 */
	private BooleanType bool;

	private final static Logger LOGGER = Logger.getLogger(BooleanValidator.class.getName());

	/**
	 * Instantiation of BooleanValidator
	 * 
	 * @param rule  The ValueRule
	 * @param input The Object of Boolean(True/false String)
	 */
	public BooleanValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		// A Boolean is taken directly. Strings accepted by isBoolean go through parseBoolean,
		// which is true only for "true" in any case.
		if (input instanceof Boolean) {
			this.bool = new BooleanType((Boolean) input);
		} else if (WAFCommonUtil.isBoolean(input)) {
			this.bool = new BooleanType(Boolean.parseBoolean(input.toString()));
		} else {
			// Every other input is logged and rejected with a ParseException.
			LOGGER.log(Level.SEVERE, "The input:{0} is not boolean", input);
			throw new ParseException(ParseErrorCode.ERROR_INVALID_INPUT);// No I18N
		}

	}

	@Override
	public BooleanType getParsedObject() throws ParseException {
		if (bool == null) {
			parse();
		}
		return bool;
	}

	@Override
	public boolean validateInput() throws ValidationException, ParseException, RuleException {

		result = new ValidationResult(this, false);
		boolean isMatched = compare();
		if (isMatched) {
			if (result.getValidatedObject() == null) {
				result.setValidatedObject(getParsedObject());
			}
			result.setMatched(true);
			return true;
		}

		return isMatched;
	}

	/**
	 * Compare the parsed object on rule
	 * 
	 * @return Whether the comparison succeeded or not
	 * @throws ParseException throws ParseException if any error occurs while
	 *                        parsing
	 * @throws RuleException
	 */
	@Override
	public boolean compare() throws ValidationException, ParseException, RuleException {
		Boolean isMatched = null;
		// With no operator, the rule matches by equality with its reference value.
		if (rule.getOperator() == null) {
			if (rule.getReference() != null) {
				isMatched = rule.getReference().equals(getParsedObject().getValue());

			}
		} else {
			isMatched = super.compare();
		}

		// This is null only when there is neither an operator nor a reference, which is reported
		// as an invalid rule rather than a mismatch.
		if (isMatched == null) {
			LOGGER.log(Level.WARNING, "Boolean Rule is Invalid Boolean Rule : {0} ", new Object[] { valueRule });
			throw new RuleException(RuleErrorCode.INVALID_RULE);
		}

		return isMatched;
	}

}
