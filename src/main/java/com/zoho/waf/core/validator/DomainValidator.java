package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.Domain;
import com.zoho.waf.core.type.def.DomainDefinition;

/**
 * <p>This Class  validate the domain and performs comparison based on
 * input and reference objects based on operatoes {@link OPERATOR}
 * 
 * 
 */

public class DomainValidator extends ValueValidator {

	/**
	 * Domain object used for comparison. 
	 */
	private DomainDefinition domain = null;
	
	public DomainValidator(ValueRule rule, Object input) {
		super(rule, input);
	}
	
	
	/**
	 * Parse the input to {@link DomainDefinition}
	 * 
	 * @throws ParseException
	 */
	@Override
	protected void parse() throws ParseException {
		
		// A Domain input is used directly. Anything else is converted from its toString by the
		// parser for the rule's associated type. Any failure here, including a null input, becomes
		// DOMAIN_PARSING_FAILED.
		if(this.input instanceof Domain) {
			this.domain = (Domain)this.input;
		} else {
			Parser domainParser;
			try {
				domainParser = this.rule.getRuleEngineManager().getParserInstance(valueRule.getAssociatedType(),input.toString());
				this.domain = (Domain)domainParser.parse();
			}catch (Exception e) {
				throw new ParseException(ParseErrorCode.DOMAIN_PARSING_FAILED).setCause(e);
			}
		}
	}
	
	/**
	 * Returns parsed input object.
	 * 
	 * @return parsed domain.
	 * @throws ParseException 
	 */
	@Override
	public DomainDefinition getParsedObject() throws ParseException {
		// Parses once; later calls return the cached domain.
		if(this.domain == null) {
			parse();
		}
		return this.domain;
	}
	
}
