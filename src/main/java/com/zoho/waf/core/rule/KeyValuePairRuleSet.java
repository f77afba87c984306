/*
 * Groups key-value pair rules and splits them by how their key is matched. Rules whose key rule is
 * a simple ValueRule are indexed by key string in map. initObjectRule, used when loading from a
 * stored format, puts all other rules in dynamicRules. createAndUpdate builds rules from live pair
 * definitions and keeps one rule per simple key, updating it on repeats. Both methods create the
 * two collections on first use, because the DataFormat constructor does not set them.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class KeyValuePairRuleSet extends RuleSet
{
	/**
	 * Key string to rule, one entry per key, holding only rules whose key rule is simple.
	 */
	private Map<String, KeyValuePairRule> map;
	/**
	 * Rules whose key cannot be looked up directly. initObjectRule creates it as a HashSet and
	 * createAndUpdate as an ArrayList, so the concrete type depends on which path ran first.
	 */
	private Collection<KeyValuePairRule> dynamicRules;
	
	public KeyValuePairRuleSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat ro) throws RuleException
	{
		super(ruleEngineManager, parent, ro);
	}
	public KeyValuePairRuleSet(RuleEngineManager ruleEngineManager, Rule parent, String name) throws RuleException
	{
		super(ruleEngineManager, parent, name);
		map = new HashMap<String, KeyValuePairRule>();
		dynamicRules = new HashSet<KeyValuePairRule>();

	}
	
	@Override
	protected Rule initObjectRule (DataFormat object) throws RuleException 
	{
		KeyValuePairRule keyValuePairRule = new KeyValuePairRule(getRuleEngineManager(), this, object);
		
		if (map == null)
		{
			map = new HashMap<String, KeyValuePairRule>();
			dynamicRules = new HashSet<KeyValuePairRule>();
		}
		
		Rule keyRule = keyValuePairRule.getKeyRule();
		
		// A repeated simple key on this path overwrites the earlier map entry; the earlier rule is
		// still returned to the caller of its own call.
		if (keyRule != null && keyRule instanceof ValueRule && ((ValueRule) keyRule).isSimpleRule())
		{			
			map.put(keyValuePairRule.getKey(), keyValuePairRule);		
		}
		else
		{
			dynamicRules.add(keyValuePairRule);
		}				
		return keyValuePairRule;
	}

	/**
	 * Exact lookup by key string; returns null when no simple-key rule was registered for it.
	 */
	public KeyValuePairRule getRule(Object object)
	{
		return map.get(object);
	}
	
	public Collection<KeyValuePairRule> getDefiniteRule()
	{
		// Returns null rather than an empty collection when map was never created.
		return map != null ? map.values() : null;
	}
	
	public Collection<KeyValuePairRule> getDynamicRules()
	{
		return dynamicRules;
	}
	
	@Override
	public TypeDefinition.TYPE getRuleSetType ()
	{
		return TypeDefinition.TYPE.KEY_VALUE_PAIR_SET;
	}
	
	@Override
	public void create() throws RuleException {
		super.create();
		
	}
	
	/*
	 * Builds a rule for the given pair. A rule with a simple key rule is registered once per key;
	 * later pairs with the same key update the registered rule.
	 */
	@Override
	public void createAndUpdate(Object keyValuePair) throws RuleException
	{
		// Inputs that are not KeyValuePairDefinition are ignored without error.
		if(keyValuePair instanceof KeyValuePairDefinition)
		{
			KeyValuePairRule keyValuePairRule = new KeyValuePairRule(getRuleEngineManager(), this, getName(), keyValuePair);
			keyValuePairRule.create ();
			
			if(map == null)
			{
				map = new HashMap<String, KeyValuePairRule> ();
				dynamicRules = new ArrayList<KeyValuePairRule> (0);
			}
			
			Rule keyRule = keyValuePairRule.getKeyRule ();
			// Only pairs with a simple key rule are recorded on this path; each one is added to
			// map and to the rule set together.
			if(keyRule != null && keyRule instanceof ValueRule && ((ValueRule) keyRule).isSimpleRule ())
			{
				String key = (String) keyRule.getReference ();
				if (!map.containsKey (key)) 
				{
					map.put (key, keyValuePairRule);
					super.addRule (keyValuePairRule);
				} 
				else
				{
					// Example: with "id" already mapped to rule R, a second pair whose key is "id"
					// calls R.update(pair) and the newly built rule is discarded.
					map.get (key).update (keyValuePair);
				}
			}
		}
	}
	
}
