package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.IPGroup;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.WAFCommonUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This Class  validate the ip's and  performs comparison based on
 * input and reference objects based on operatoes {@link OPERATOR}
 * 
 * 
 */

public class IPValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(IPValidator.class.getName());
	/**
	 * IP object used for comparison. 
	 */
	private IPDefinition ip;
	
	/**
	 * Holds the numeric form last computed for a range check.
	 */
	private Object rangeinput;

	public IPValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	/**
	 * Parse the input to {@link IP}
	 * @throws ParseException
	 */
	@Override
	protected void parse() throws ParseException {
		// An IP input is used directly. Null is rejected first with a warning, since toString
		// cannot be called on it. Anything else is parsed by the parser for the associated type,
		// and any failure, including a result that is not an IP, becomes a parse failure.
		if(this.input instanceof IP) {
			this.ip = (IP)this.input;
		} else {
			if(this.input == null) {
				LOGGER.log(Level.WARNING, "IP is null : {0}", input);
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED);
			}
			try {
				Parser ipParser = this.rule.getRuleEngineManager().getParserInstance(valueRule.getAssociatedType(), input.toString());
				this.ip = (IP)ipParser.parse();
			}catch (Exception e) {
				throw new ParseException(ParseErrorCode.ERROR_INPUT_PARSING_FAILED).setCause(e);
			}
		}
	}

	/**
	 * Returns parsed input object.
	 * 
	 * @return  IP
	 * @throws ParseException 
	 */
	@Override
	public IPDefinition getParsedObject() throws ParseException {
		if(this.ip == null) {
			parse();
		}
		return this.ip;
	}
    
	
	/**
     * <p>
     * This method returns parse input which will be used
     * to identify the Range for the comparison.
   
     * @return input compared to range. 
     * @throws ParseException 
     */
	 
	 @Override
	protected Comparable getInputForRangeCheck() throws ParseException {   

		  // IPv4 addresses are converted to a long and IPv6 addresses through ipv6ToBigint, both
		  // from the raw address bytes. Returns null when the parsed object is not an IP or the
		  // address is neither IPv4 nor IPv6.
		  if(getParsedObject() instanceof IP) {
		 	IP agentIP =(IP) getParsedObject();
			InetAddress inetAddress= agentIP.getInetAddress();
			 
			if (inetAddress instanceof Inet4Address) {
				this.rangeinput = IPUtil.ipv4ToLong(inetAddress.getAddress());
			  	return (Comparable) rangeinput;
			} 
			else if (inetAddress instanceof Inet6Address) {
				this.rangeinput = IPUtil.ipv6ToBigint(inetAddress.getAddress());
				return (Comparable) rangeinput;
			}
		  }
		  return null;
	}

	/**
	 * This method is used to check whether the IP is present in referenceIPs
	 * If reference object is ipgroup then this method returns whether IP is present  in IPGroup references. 
	 * 
	 * If reference object is list then this method returns whether inputValue is present list references.
	 *  
	 */
	@Override
	protected boolean valueInReferenceList(Object reference, String inputAsString) throws RuleException {

		// A List reference uses the base membership check. Any other reference is read as an IP
		// group id.
		if(reference instanceof List) {
			return super.valueInReferenceList(reference, inputAsString);
		}
		long refId = WAFCommonUtil.toLong(reference);
    	IPGroup referenceIPs = this.rule.getRuleEngineManager().getIPGroup(refId);
		// An unknown group id is treated as an invalid rule, not as a mismatch.
		if(referenceIPs == null) {
			LOGGER.log(Level.SEVERE, "IP group {0} refrence does not exists", String.valueOf(refId));
			throw new RuleException(RuleErrorCode.INVALID_RULE);
		}
		// The input string is parsed again as an IP for the group lookup.
		return referenceIPs.contains(new IP(inputAsString));
	}
}
