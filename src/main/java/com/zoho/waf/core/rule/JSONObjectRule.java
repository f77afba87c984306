/*
 * Builds a map-collection rule from a JSONObject reference: the key count becomes maxSize, and
 * each key with its value is fed as a KeyValuePair into a new KeyValuePairRuleSet that becomes the
 * item rule.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

import org.json.JSONObject;

public class JSONObjectRule extends MapCollectionRule {

	public JSONObjectRule(RuleEngineManager ruleEngineManager, Rule parent,DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	public JSONObjectRule(RuleEngineManager provider, Rule parent, String name, Object reference) throws RuleException
	{
		super(provider, parent, name, reference);
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {

		return	TypeDefinition.TYPE.JSONOBJECT;
	}

	@Override
	public	void	create() throws RuleException
	{
		// Any other reference leaves maxSize and itemRule unchanged.
		if(getReference() instanceof JSONObject)
		{
			JSONObject	jsonObject	=	(JSONObject) getReference();

			maxSize	= jsonObject.length(); 

			KeyValuePairRuleSet	policy = new KeyValuePairRuleSet(getRuleEngineManager(), this, getName());

			for(String key : jsonObject.keySet())
			{
				Object	value			=	jsonObject.get(key);

				KeyValuePair	pair	=	new KeyValuePair(key, value);

				policy.createAndUpdate(pair);				
			}

			// Set only after every key succeeds, so a failure during the loop keeps the previous
			// item rule.
			this.itemRule	=	policy;

		}
	}
}
