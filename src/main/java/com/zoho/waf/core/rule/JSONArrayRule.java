/*
 * Builds an array rule from a JSONArray reference: the array length becomes maxSize, and each
 * element, paired with its position, is fed into a new IndexValuePairRuleSet that becomes the item
 * rule.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.IndexValuePair;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

import org.json.JSONArray;

public class JSONArrayRule extends ArrayRule {

	public JSONArrayRule(RuleEngineManager ruleEngineManager, Rule parent,DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	public JSONArrayRule(RuleEngineManager provider, Rule parent, String name, Object reference) throws RuleException
	{
		super(provider, parent, name, reference);
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType() {

		return	TypeDefinition.TYPE.JSONARRAY;
	}

	@Override
	public	void	create() throws RuleException
	{
		// Any other reference leaves maxSize and itemRule unchanged.
		if(getReference() instanceof JSONArray)
		{
			JSONArray	jsonArray	=	(JSONArray) getReference();

			maxSize	= jsonArray.length(); 
			
			IndexValuePairRuleSet	itemRule = new IndexValuePairRuleSet(getRuleEngineManager(), this, getName());

			for(int index=0;index<jsonArray.length();index++)
			{
				IndexValuePair	indexValuePair	=	new IndexValuePair(index, jsonArray.get(index));

				itemRule.createAndUpdate(indexValuePair);
			}
			
			// Assigned only after every element is processed, so an exception keeps the earlier
			// item rule.
			this.itemRule	=	itemRule;
		}
	}
}
