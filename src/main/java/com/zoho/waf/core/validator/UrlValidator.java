/*
 * Turns the input into a Url, either taking it as is or parsing a string with the parser the
 * engine manager supplies for the rule's associated type.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.Url;
import com.zoho.waf.core.type.def.UrlDefinition;

import java.util.logging.Logger;

public class UrlValidator extends ValueValidator{

	private static final Logger LOGGER = Logger.getLogger(UrlValidator.class.getName());
	private UrlDefinition url = null;

	public UrlValidator(ValueRule rule, Object input) {
		super(rule, input);
	}
	
	@Override
	protected void parse() throws ParseException {
		// Inputs that are neither Url nor String leave url null.
		if(input instanceof Url) {
			url = (Url)input;
		}
		else if(input instanceof String) {
			try {
				Parser urlParser = rule.getRuleEngineManager().getParserInstance(valueRule.getAssociatedType(), input.toString());
				url = (Url)urlParser.parse();
			} 
			catch (Exception e) {
				// Any parser failure, including a failed cast to Url, is rethrown as
				// ParseException.
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED).setCause(e);
			}
		}
	}

	@Override
	public UrlDefinition getParsedObject() throws ParseException {
		if(url == null) {
			parse();
		}
		return url;
	}
}
