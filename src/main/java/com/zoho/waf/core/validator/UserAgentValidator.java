/*
 * Validates a user agent rule: the input is taken as a Useragent or parsed from a string by the
 * engine's USERAGENT parser, cached in useragent, and compare then tests it against the rule's
 * reference for equality.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.UseragentParser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.Useragent;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.def.UseragentDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAgentValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(UserAgentValidator.class.getName());
	private UseragentDefinition useragent;
	
	public UserAgentValidator(ValueRule rule, Object input) {
		super(rule, input);
	}
	
	@Override
	protected void parse() throws ParseException {
		if (input instanceof Useragent) {
			useragent = (Useragent) input;
		} 
		else if (input instanceof String) {
			String key = (String) input;
			try {
				// The value returned by parse() is cast to UseragentParser, and the useragent is
				// read from it.
				useragent = ((UseragentParser) valueRule.getRuleEngineManager()
						.getParserInstance(TypeDefinition.TYPE.USERAGENT, key).parse()).getUseragent();
			} 
			catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Exception while parsing the useragent : {0}, message : {1} ", new Object[]{ key, ex.getMessage() });
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED, ex);
			}
		}
	}
	
	@Override
	public UseragentDefinition getParsedObject() throws ParseException {
		if (useragent == null) {
			parse();
		}
		return useragent;
	}

	@Override
	protected boolean compare() throws ValidationException {
		OPERATOR operator = rule.getOperator();
		if(operator != null) {
			UseragentDefinition inputValue = useragent;
			Useragent referenceValue = (Useragent) rule.getReference();
			switch (operator) {
			case EQUAL_TO:
				return inputValue.equals(referenceValue);
			case NOT_EQUAL:
				return !inputValue.equals(referenceValue);
			}
		}
		return true;
	}

}
