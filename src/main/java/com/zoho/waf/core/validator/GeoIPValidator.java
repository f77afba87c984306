package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.parser.geoip.ZohoGeoIPParser;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.GeoIP;
import com.zoho.waf.core.type.def.GeoIPDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This Class  validate the geoip and performs comparison based on
 * input and reference objects based on operatoes {@link OPERATOR}
 * 
 *
 */

public class GeoIPValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(GeoIPValidator.class.getName());
	/**
	 * geoIP object used in validaton. 
	 */
	private GeoIPDefinition geoIp;

	public GeoIPValidator(ValueRule rule, Object input) {
		super(rule, input);
	}
	
	/**
	 * Parse the input and set the parsed geoIP.
	 * @throws ParseException
	 */
	@Override
	protected void parse() throws ParseException {

		// A definition is used as is, and a String is parsed as a GEO_IP key. Any other type,
		// including null, leaves geoIp null without an error.
		if(this.input instanceof GeoIPDefinition) {
			this.geoIp = (GeoIPDefinition) this.input;
		} else if(this.input instanceof String) {
			String key = (String) this.input;
			try {
				// The parser instance is cast to ZohoGeoIPParser. Any failure, including that
				// cast, is logged with the key and rethrown as a parse failure with its cause.
				this.geoIp = ((ZohoGeoIPParser)this.valueRule.getRuleEngineManager().getParserInstance(TypeDefinition.TYPE.GEO_IP, key).parse()).getGeoIP();
			}catch (Exception ex) {
				LOGGER.log(Level.SEVERE,"Exception while parsing the ip : {0}, message : {1}",new Object[] {key, ex.getMessage()});
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, ex);
			}
		}
	}
	
	/**
	 * Returns parsed input object.
	 * 
	 * @return parsed geoIP
	 * @throws ParseException 
	 */
	@Override
	public GeoIPDefinition getParsedObject() throws ParseException {
		// While geoIp stays null, for example for a non-String input, every call runs parse again.
		if(this.geoIp == null) {
			parse();
		}
		return this.geoIp;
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
	protected boolean compare() throws ValidationException, ParseException {

		final OPERATOR operator = this.rule.getOperator();

		if (operator != null) {
			// Reads the field directly, so getParsedObject must have run first. The parsed
			// definition and the reference must both be GeoIP instances for the casts to succeed.
			final GeoIP inputValue = (GeoIP) this.geoIp;
			final GeoIP referenceValue = (GeoIP) this.rule.getReference();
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
