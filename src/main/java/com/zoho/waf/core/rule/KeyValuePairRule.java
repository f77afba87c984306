/*
 * Wraps one key rule and one value rule as the components of a key-value pair rule. initialize
 * reads a plain key string, then builds the KEY and VALUE component rules from the same format. An
 * equality key rule with a reference overrides that string. When only the string exists, an
 * EQUAL_TO value rule is built from it and registered as the key component. setComponentRule and
 * getComponentRule send KEY and VALUE to the two fields and every other component to the
 * superclass. getData writes them back out.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * <p>
 * Key Value Pair Rule is a Wrapper for use of Key Value Pair rules. It is helpful for checking the existance of 
 * individual components mentioned in the Key Value Pair Definition.
 * It also specifies the uniqueness of rule based on components that has reference
 */
public class KeyValuePairRule extends ValueRule
{
	/**
	 * Either rule may be null: they come from initialize or from setComponentRule, and nothing
	 * guarantees a value component was given.
	 */
	private Rule keyRule, valueRule;
	/**
	 * Plain key text, read from the format or taken from an EQUAL_TO key rule's reference; getData
	 * writes it in preference to keyRule.
	 */
	private String key;
	
	private static final int DEFAULT_LIMIT = 10;
	
	public KeyValuePairRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat ro) throws RuleException
	{
		super (ruleEngineManager, parent, ro);
	}
	
	public KeyValuePairRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException
	{
		super(ruleEngineManager, parent, name, object);
	}
	
	@Override
	protected void initialize (DataFormat ro) throws RuleException
	{
		super.initialize(ro);
		// The raw key is read before the component rule is built, so a string key survives even
		// when initComponentRule yields no rule for KEY.
		key = ro.getString(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY.name());
		keyRule = initComponentRule(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY, ro);
		
		// An equality key rule pins the key to its reference, replacing the string read above; the
		// cast assumes that reference is a String.
		if (keyRule != null && keyRule.getReference() != null && keyRule.getOperator() == OPERATOR.EQUAL_TO)
		{
			key = (String) keyRule.getReference();
		}
		
		// With no key rule but a key string, a synthetic EQUAL_TO rule named after this rule is
		// created and added through the superclass, so component lookups and isEmptyRule see it
		// like a parsed key rule.
		if (keyRule == null && key != null)
		{
			keyRule = new ValueRule(getRuleEngineManager(), this, getName(), key, OPERATOR.EQUAL_TO);
			super.addComponentRule(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY, keyRule);
		}
		
		valueRule = initComponentRule(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.VALUE, ro);

	}
	
	@Override
	public TypeDefinition.TYPE getAssociatedType ()
	{
		return TypeDefinition.TYPE.KEY_VALUE_PAIR;
	}
	
	public Rule getKeyRule()
	{
		return keyRule;
	}
	
	public Rule getValueRule()
	{
		return valueRule;
	}
	
	/**
	 * Fixed at 10 for every instance; nothing in this class changes it.
	 */
	public int getLimit()
	{
		return DEFAULT_LIMIT;
	}
	
	public String getKey()
	{
		return key;
	}
	
	/**
	 * KEY and VALUE replace the local fields only; the superclass is not told, so its own
	 * component bookkeeping keeps whatever it had.
	 */
	@Override
	public void setComponentRule(Component component, Rule rule)
	{
		if (component instanceof KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT)
		{
			KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT keyValuePairComponent = (KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT) component;
			switch (keyValuePairComponent)
			{
			case KEY:
				keyRule = rule;
				break;
			case VALUE:
				valueRule = rule;
				break;
			default:
				break;
			}
		}
		else
		{
			super.setComponentRule(component, rule);
		}
	}
	
	@Override
	public Rule getComponentRule(Component component)
	{
		if (component instanceof KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT)
		{
			KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT keyValuePairComponent = (KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT) component;
			switch (keyValuePairComponent)
			{
			case KEY:
				return getKeyRule ();
			case VALUE:
				return getValueRule ();
			default:
				break;
			}
		}
		else
		{
			return super.getComponentRule(component);
		}
		
		// Reached only for a key-value component that is neither KEY nor VALUE.
		return null;
	}
	
	/**
	 * Empty unless at least one component rule exists and is itself non-empty; for example a
	 * non-empty key rule with a null value rule gives false, while two null rules give true.
	 */
	@Override
	public boolean isEmptyRule()
	{
		if (keyRule != null && !keyRule.isEmptyRule()||
			valueRule != null && !valueRule.isEmptyRule())
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat ro = super.getData(formatter);

		// When both a key string and a key rule exist, only the string is written, so an equality
		// key round-trips as plain text.
		if (key != null)
		{
			ro.put(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY.getName(), key);
		}
		else if (keyRule != null)
		{
			ro.putChildViaFormat(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY.getName(), keyRule.getData(formatter));
		}

		if (valueRule != null)
		{
			ro.putChildViaFormat(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.VALUE.getName(), valueRule.getData(formatter));
		}
		
		return ro;
	}
}
