/*
 * Validates and holds an IP-typed value rule. Beyond the base value rule it carries six optional
 * boolean sub-rules (malicious, tor, proxy, anonymous, bot, internal). These are read from the
 * format in initialize, reachable through getPropertyRule, written back by getData and set
 * directly by the Builder. References are checked against the operator: EQUAL_TO and IN need a
 * parseable IPv4 that is not private in BLOCK or MONITOR mode, CONTAINS needs exactly three dots,
 * and any other operator is rejected. A LIST reference that parses as a number is treated as an IP
 * group id and must resolve through the rule engine manager.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.IPGroup;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IPRule extends ValueRule {

	private static final Logger					LOGGER				= Logger
			.getLogger(IPRule.class.getName());

	
	/**
	 * Each of these six sub-rules may stay null when neither the format nor the builder sets it;
	 * getData skips the null ones.
	 */
	private	BooleanRule	malicious;

	private	BooleanRule	tor;
	
	private	BooleanRule	proxy;
	
	private	BooleanRule	anonymous;
	
	private	BooleanRule	bot;
	
	private	BooleanRule	internal;

	public IPRule(RuleEngineManager provider) throws RuleException
	{
		super(provider);
	}

	public IPRule(RuleEngineManager provider, Rule parent, String name, Object reference) throws RuleException
	{
		super(provider, parent, name, reference);
	}

	public IPRule(RuleEngineManager provider, Rule parent, DataFormat format) throws RuleException
	{
		super(provider, parent, format);
	}

	@Override
	protected void initialize(DataFormat format) throws RuleException {

		super.initialize(format);
		
		// Whatever getBooleanPropertyRule returns for each property replaces the matching field,
		// after the base value state has been initialized.
		malicious	=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.MALICIOUS, format);
		proxy		=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.PROXY, format);
		tor			=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.TOR, format);
		anonymous	=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.ANONYMOUS, format);
		internal	=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.INTERNAL, format);
		bot			=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.BOT, format);
		
	}

	@Override
	protected void initReferenceList(Object reference) throws RuleException {
		
		// Only the LIST reference format gets IP group handling; every other format goes straight
		// to the base class.
		if(getReferenceFormat() == StringDefinition.STRING_REFERENCE_FORMAT.LIST)
		{
			/**
			 * A list reference may be an IP group id; validate that the group exists.
			 */
			
			long ipGroupId = toLong(reference);
			
			// -1 is what toLong returns for an unparseable value, so a numeric reference of -1 is
			// also sent to the base list handling. Example: a reference of 42 is looked up as
			// group 42.
			if(ipGroupId != -1)
			{
				IPGroup ipGroup = getRuleEngineManager().getIPGroup(ipGroupId);
				
				if(ipGroup != null)
				{
					// The id is stored as the resolved reference and its decimal text as the
					// unresolved form, so both refer to the same group.
					this.reference = ipGroupId;
					unResolvedReference = String.valueOf(ipGroupId);
				}
				else
				{
					LOGGER.log(Level.SEVERE,"No IP group assoicated to given ip group id. {0}", ipGroupId);
					// An id with no matching group rejects the rule instead of falling back to
					// list parsing.
					throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
				}
			}
			else
			{
				super.initReferenceList(reference);
			}
		}
		else
		{
			super.initReferenceList(reference);
		}
	}

	/**
	 * Turns a NumberFormatException from WAFCommonUtil.toLong into -1; other exceptions still
	 * propagate.
	 */
	private long toLong(Object reference) {
		
		try {
			return WAFCommonUtil.toLong(reference);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	protected void checkReferenceValue(String reference) throws RuleException {
		
		// The operator must already be set, since it decides which reference check runs; EQUAL_TO
		// and IN demand a full IPv4 address.
		if(getOperator() == OPERATOR.EQUAL_TO || getOperator() == OPERATOR.IN)
		{
			/**
			 * Cross validating for operator
			 * Check for valid IP
			 */

			checkIPReferenceValue(reference);
		}
		else if(getOperator() == OPERATOR.CONTAINS)
		{
			long octetsSize = reference.chars().filter(ch -> ch == '.').count();
			
			//Contains valid 4 octets

			if(octetsSize != 3)
			{
				LOGGER.log(Level.SEVERE,"IP reference configure with invalid octets counts for operator contains case. Rule Name: {0}, Octets Size: {1}", new Object[]{getName(),octetsSize});
				throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
			}
		}
		else
		{
			// Any operator other than EQUAL_TO, IN or CONTAINS is refused for IP references.
			LOGGER.log(Level.SEVERE,"Invalid rule reference for given operator. Rule Name: {0}, Operator: {1}, Reference: {2}", new Object[]{getName(),getOperator(),reference});
			throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
		}
	}

	/**
	 * Checks in three steps: the IPv4 format test, parsing into an InetAddress, then a
	 * private-address test that only the BLOCK and MONITOR validation modes apply.
	 */
	private void checkIPReferenceValue(String reference) throws RuleException {
		
		if(IPUtil.isValidIPv4(reference))
		{
			//Parse to IP, if it is invalid it returns null

			InetAddress ip	=	IPUtil.parseAddress(reference);

			if(ip == null)
			{
				LOGGER.log(Level.SEVERE,"Reference value cannot be parsed to IP. Rule Name: {0}, Operator: {1}, Reference Format: {2}, Reference: {3}",
						new Object[]{getName(),getOperator(),getReferenceFormat(),reference});
				
				throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);				
			}

			switch (getValidationMode()) {
			case BLOCK:
				/**
				 * If current mode is BLOCK, WAF won't allow to configure internal ip address
				 * 
				 * Below codes throws exception for check internal ip address.
				 */

				if(IPUtil.isPrivateIP(ip))
				{
					LOGGER.log(Level.SEVERE,"Internal IP is not allowed to configure. Rule Name: {0}, Operator: {1}, Reference Format: {2}, Reference: {3}",
							new Object[]{getName(),getOperator(),getReferenceFormat(),reference});
					
					throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);				
				}
				
				break;
				
			case MONITOR:

				/**
				 * If current mode is MONITOR, WAF won't allow to configure internal ip address either.
				 * 
				 * Below codes throws exception for check internal ip address.
				 */
				
				if(IPUtil.isPrivateIP(ip))
				{
					LOGGER.log(Level.SEVERE,"Internal IP is not allowed to configure. Rule Name: {0}, Operator: {1}, Reference Format: {2}, Reference: {3}",
							new Object[]{getName(),getOperator(),getReferenceFormat(),reference});
					
					throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);				
				}
				
				break;

			// Every other validation mode accepts private addresses.
			default:
				break;
			}
		}
		else
		{
			LOGGER.log(Level.SEVERE,"Reference value is not a valid IP4. Rule Name: {0}, Operator: {1}, Reference Format: {2}, Reference: {3}",
					new Object[]{getName(),getOperator(),getReferenceFormat(),reference});
			
			throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
		}
	}

	@Override
	public  TypeDefinition.TYPE getAssociatedType() {
		
		return TypeDefinition.TYPE.IP;
	}

	public BooleanRule internal() {
		
		return	internal;
	}

	public BooleanRule bot() {
		
		return	bot;
	}

	public BooleanRule tor() {
		
		return	tor;
	}

	public BooleanRule malicious() {
		
		return	malicious;
	}

	public BooleanRule proxy() {
		
		return	proxy;
	}

	@Override
	public Rule getPropertyRule(Property property)
	{
		// Properties that are not IP properties are passed on to the superclass.
		if(property instanceof IPDefinition.IP_PROPERTY)
		{
			IPDefinition.IP_PROPERTY	ip_PROPERTY = (IPDefinition.IP_PROPERTY) property;

			switch(ip_PROPERTY)
			{
				case	ANONYMOUS:	return	anonymous;
					
				case	BOT:	return	bot;
					
				case	INTERNAL:	return	internal;
					
				case	MALICIOUS:	return	malicious;
					
				case	PROXY:	return	proxy;
					
				case	TOR:	return	tor;
			}
		}
		
		return	super.getPropertyRule(property);
	}

	@Override
	public DataFormat getData(FormatFactory formatFactory)
	{
		// The base data is written first, then each non-null sub-rule is added under its property
		// key, so unset flags are left out rather than written.
		DataFormat	format	=	super.getData(formatFactory);

		if(malicious != null)
		{
			putBooleanProperty(IPDefinition.IP_PROPERTY.MALICIOUS, malicious, format);
		}

		if(proxy != null)
		{
			putBooleanProperty(IPDefinition.IP_PROPERTY.PROXY, proxy, format);
		}

		if(tor != null)
		{
			putBooleanProperty(IPDefinition.IP_PROPERTY.TOR, tor, format);
		}

		if(anonymous != null)
		{
			putBooleanProperty(IPDefinition.IP_PROPERTY.ANONYMOUS, anonymous, format);
		}

		if(internal != null)
		{
			putBooleanProperty(IPDefinition.IP_PROPERTY.INTERNAL, internal, format);
		}

		if(bot != null)
		{
			putBooleanProperty(IPDefinition.IP_PROPERTY.BOT, bot, format);
		}

		return	format;
	}

	/**
	 * Concrete builder that starts from a new IPRule made with only the manager.
	 */
	public static	final	class Builder extends AbstractBuilder<IPRule, Builder>
	{
		public Builder(RuleEngineManager ruleEngineManager) throws RuleException 
		{
			super(new IPRule(ruleEngineManager));
		}
	}

	/**
	 * Self-typed builder base, so subclasses of IPRule can reuse these setters and still get their
	 * own builder type back from self().
	 */
	protected static class AbstractBuilder<R extends IPRule, B extends AbstractBuilder<R,B>> extends ValueRule.AbstractBuilder<R, B>
	{
		protected AbstractBuilder(R base) throws RuleException 
		{
			super(base);
		}

		/**
		 * Each setter replaces the matching sub-rule on the rule being built with one made from
		 * the given value, then returns the builder for chaining.
		 */
		public B malicious(boolean value) throws RuleException
		{
			getRule().malicious	=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.MALICIOUS, value);

			return	self();
		}

		public B tor(boolean value) throws RuleException
		{
			getRule().tor		=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.TOR, value);

			return	self();
		}

		public B proxy(boolean value) throws RuleException
		{
			getRule().proxy		=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.PROXY, value);

			return	self();
		}

		public B bot(boolean value) throws RuleException
		{
			getRule().bot		=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.BOT, value);

			return	self();
		}

		public B anonymous(boolean value) throws RuleException
		{
			getRule().anonymous	=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.ANONYMOUS, value);

			return	self();
		}

		public B internal(boolean value) throws RuleException
		{
			getRule().internal	=	getBooleanPropertyRule(IPDefinition.IP_PROPERTY.INTERNAL, value);

			return	self();
		}

		protected IPRule getRule()
		{
			// The cast holds because R is bounded by IPRule.
			return	(IPRule) rule;
		}
	}

	@Override
	public boolean isEmptyRule() {
		
		// A set operator alone makes the rule non-empty, even when the base class would report it
		// empty.
		if(operator != null)
		{
			return false;
		}
		
		return super.isEmptyRule();
	}
}
