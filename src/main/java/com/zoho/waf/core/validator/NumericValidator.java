/*
 * Validates numeric input against a value rule. The input is turned into a Numeric once: Number
 * and Numeric values are taken as they are, and anything else is parsed from its string form using
 * the rule's associated type. The four ordering operators compare input and reference as doubles,
 * while other operators go to the inherited comparison. Membership checks compare each reference
 * item numerically.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.Numeric;
import com.zoho.waf.core.type.def.NumericDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NumericValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(NumericValidator.class.getName());

	private NumericDefinition numericValue;
	/**
	 * Set at the start of parse, so a value that fails to parse is not retried and numericValue
	 * stays null.
	 */
	private boolean isParsed;
	public NumericValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	protected void parse() throws ParseException {
		Number parsedObject ;
		isParsed = true;
		TypeDefinition.TYPE type = ((ValueRule) rule).getAssociatedType();
		try {
			if (this.input != null) {
				if (this.input instanceof Number) {
					parsedObject = (Number) this.input;
				}else if (this.input instanceof Numeric) {
					parsedObject = ((Numeric) this.input).getValue();
				} else {
					// Only non-numeric input reaches this point, and the rule's type picks the
					// parser. For example, "42" with LONG gives 42L, while "4.2" with INT throws
					// NumberFormatException, which is only logged.
					switch (type) {
					case INT:
						parsedObject = Integer.parseInt(this.input.toString());
						break;
					case LONG:
						parsedObject = Long.parseLong(this.input.toString());
						break;
					case FLOAT:
						parsedObject = Float.parseFloat(this.input.toString());
						break;
					case DOUBLE:
						parsedObject = Double.parseDouble(this.input.toString());
						break;
					case SHORT:
						parsedObject = Short.parseShort(this.input.toString());
						break;
					default:
						// ParseException is not caught below, so an unsupported type reaches the
						// caller, unlike a format error.
						throw new ParseException(ParseErrorCode.ERROR_UNSUPPORTED_DATATYPE, new Object[]{this.input, type});
					}
				} 
				numericValue = new Numeric(type, parsedObject);
			}

		} catch (NumberFormatException ex) {
			LOGGER.log(Level.SEVERE, "Number format exception while parsing the value {0} & Type : {1}", new Object[]{this.input, type});
		}
	}


	public NumericDefinition getParsedObject() throws ParseException {
		if(!isParsed)
		{
			parse();
		}
		return numericValue;
	}

	@Override
	protected Comparable getInputForRangeCheck() throws ParseException {
		NumericDefinition numericDef = getParsedObject();
		return (Comparable) numericDef.getValue();
	}

	/**
	 * Both sides are read as doubles, so mixed types compare by value. For example, input Integer
	 * 7 against reference "7.5" with LESS_THAN gives 7.0 < 7.5, which is true.
	 */
	@Override
	public boolean compare() throws ValidationException, ParseException, RuleException {

		OPERATOR operator = rule.getOperator();
		switch(operator){
		case LESS_THAN:
			return (this.getInputValue()<this.getReferenceValue());
		case GREATER_THAN:
			return (this.getInputValue()>this.getReferenceValue());
		case LESS_EQUAL:
			return (this.getInputValue()<=this.getReferenceValue());
		case GREATER_EQUAL:
			return (this.getInputValue()>=this.getReferenceValue());
		default:
			return super.compare();
		}
	}

	@Override
	protected boolean valueInReference(Object inputValue, Object reference, boolean isIgnoreCase) throws RuleException{
		if (reference instanceof List) {
			// each item comes back here
			return super.valueInReference(inputValue, reference, isIgnoreCase);
		}
		// Both sides go through Double.parseDouble, so 5, "5" and 5.0 are all equal. A null
		// reference returns false before any parsing. A non-numeric input or reference ends in
		// INVALID_RULE below.
		try {
			// a number compares as a number, whatever its type or form
			return reference != null && Double.parseDouble(inputValue.toString()) == Double.parseDouble(reference.toString());
		} catch (NumberFormatException e) {
			// a reference that is no number
		}
		LOGGER.log(Level.WARNING, "ReferenceFormat : {0} of following ValueRule : {1} are invalid ", new Object[]{valueRule.getReferenceFormat(), valueRule});
		throw new RuleException(RuleErrorCode.INVALID_RULE); 
	}

	/**
	 * Goes through toString and parseDouble, so any Number subtype is widened to a double.
	 */
	private double getInputValue() throws ParseException{
		return Double.parseDouble( getParsedObject().getValue().toString());
	}

	private double getReferenceValue(){
		return Double.parseDouble(rule.getReference().toString());
	}


}
