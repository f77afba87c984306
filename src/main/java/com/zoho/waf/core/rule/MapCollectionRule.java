/*
 * Builds a collection rule from a sample Map. create wraps each entry as a KeyValuePair and passes
 * it to a new KeyValuePairRuleSet. That set becomes the item rule, and maxSize is set to the entry
 * count. A reference that is not a Map leaves both untouched.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

import java.util.Map;

public class MapCollectionRule extends CollectionInputRule
{
	public MapCollectionRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	public MapCollectionRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException
	{
		super(ruleEngineManager, parent, name, object);
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType()
	{
		return TypeDefinition.TYPE.MAP;
	}

	@Override
	public void create() throws RuleException
	{
		if(getReference () instanceof Map)
		{
			Map<String,Object> inputMap = (Map<String, Object>) getReference();
			// The size limit is taken from the sample itself; a map with three entries gives
			// maxSize 3.
			maxSize = inputMap.size();
			
			KeyValuePairRuleSet policy = new KeyValuePairRuleSet(getRuleEngineManager(), this, getName());
			
			for(Map.Entry<String, Object> entrySet : inputMap.entrySet())
			{
				KeyValuePair keyValuePair = new KeyValuePair(entrySet.getKey(), entrySet.getValue());
				policy.createAndUpdate (keyValuePair);
			}
			
			// itemRule is assigned only after every entry has been fed, so a RuleException thrown
			// part-way leaves the previous itemRule in place.
			itemRule = policy;
		}
	}
	
}
