package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.GPSCoordinate;
import com.zoho.waf.core.validator.error.ValidationException;

/**
 * <p>
 * This class is responsible to validate the GPS Coordinates.
 * 
 * 
 */
public class GPSCoordinateValidator extends ValueValidator {
	private GPSCoordinate gpsCoordinates;

	public GPSCoordinateValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	public void parse() throws ParseException {
		// Inputs of any other type leave the coordinate null without throwing.
		if(input instanceof GPSCoordinate) {
			this.gpsCoordinates = (GPSCoordinate) input;
		}
	}

	/**
	 * Returns parsed input object.
	 * 
	 * @return parsed gps coordinate object.
	 * @throws ParseException 
	 */
	@Override
	public GPSCoordinate getParsedObject() throws ParseException {
		if(this.gpsCoordinates == null) {
			parse();
		}
		return this.gpsCoordinates;
	}

	
	/**
	 * Perform comparison between the input value and reference value based
	 * on the operator.Only {@link OPERATOR#EQUAL_TO} and {@link OPERATOR#NOT_EQUAL}
	 * comparisons are supported. 
	 * 
	 * @return true if the operator is not configured in the rule.
	 * Othewise returns true if input value is equal when compared to 
	 * reference value or false if it is not equal.
	 */
	@Override
	public boolean compare() throws ValidationException, ParseException {

		OPERATOR operator = this.rule.getOperator();
		if (operator != null) {
			// Reads the field directly, so getParsedObject must have run before compare; otherwise
			// inputValue is null.
			GPSCoordinate inputValue = (GPSCoordinate) this.gpsCoordinates;
			// The rule's reference must be a GPSCoordinate, or the cast throws ClassCastException.
			GPSCoordinate referenceValue = (GPSCoordinate) this.rule.getReference();
			switch (operator) {
			case EQUAL_TO:
				return (inputValue.equals(referenceValue));
			case NOT_EQUAL:
				return !(inputValue.equals(referenceValue));
			// Any other operator falls through to true, the same as when no operator is
			// configured.
			default:
				break;
			}
		}
		return true;
	}
}
