/*
 * Groups index-value pair rules for an array. Rules with an index range go into an
 * insertion-ordered map keyed by range, and at most one rule without an index is kept as the
 * fallback. getRule scans the map in insertion order and returns the first rule whose range holds
 * the position, else the fallback, which may be null. Entries come from a DataFormat through
 * initObjectRule or from definitions through createAndUpdate, which merges into an existing rule
 * with the same range.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.format.DataFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexValuePairRuleSet extends RuleSet {

	private	static	final	Logger			LOGGER					=	Logger.getLogger(IndexValuePairRuleSet.class.getName());
	
	private	IndexValuePairRule				rule;
	private	Map<Range,IndexValuePairRule>	ruleMap;
	
	public	IndexValuePairRuleSet(RuleEngineManager ruleManager, Rule parent, DataFormat ro) throws RuleException {

		super(ruleManager, parent, ro);
	}

	public	IndexValuePairRuleSet(RuleEngineManager ruleManager,Rule parent,String name) throws RuleException {

		super(ruleManager,parent,name);
	}

	@Override
	protected	Rule	initObjectRule(DataFormat representationObject) throws RuleException{

		IndexValuePairRule	rule	=	new IndexValuePairRule(getRuleEngineManager(), this, representationObject);
		
		if(rule.getIndex() == null)
		{
			if(this.rule == null)
			{
				this.rule	=	rule;				
			}
			else
			{
				// A second rule without an index is rejected, as only one fallback can be kept.
				LOGGER.log(Level.SEVERE,"More than one array rule without index not allowed. Rule Name: {0}, Existing No Index Rule: {1}, New No Index Rule: {2}", new Object[]{getName(),this.rule.getName(),rule.getName()});
				throw new RuleException(RuleErrorCode.INVALID_RULE);				
			}
		}
		else
		{
			if(ruleMap == null)
			{
				ruleMap		=	new LinkedHashMap<>();				
			}
			
			// A rule whose range equals an existing key replaces that map entry.
			ruleMap.put(rule.getIndex(), rule);
		}
		
		return	rule;
	}
	
	public IndexValuePairRule getRule(int index) {
		
		if(ruleMap != null)
		{
			for(Map.Entry<Range, IndexValuePairRule> rangeObject : ruleMap.entrySet()) 
			{
				// Overlapping ranges resolve to the one inserted first. Example: with 0..5 then
				// 3..8, position 4 returns the 0..5 rule.
				if(rangeObject.getKey().contains(index))
				{
					return rangeObject.getValue();
				}
			}
		}
		
		return	this.rule;
	}


	@Override
	public TypeDefinition.TYPE getRuleSetType() {
		
		return TypeDefinition.TYPE.INDEX_VALUE_PAIR_SET;
	}

	@Override
	public	void	createAndUpdate(Object object) throws RuleException
	{
		// Any object that is not an IndexValuePairDefinition is ignored.
		if(object instanceof IndexValuePairDefinition)
		{
			if(ruleMap == null)
			{
				ruleMap		=	new LinkedHashMap<>();
			}
			
			IndexValuePairDefinition	indexValuePairDef	=	(IndexValuePairDefinition) object;

			IndexValuePairRule	indexValuePairRule	=	new IndexValuePairRule(getRuleEngineManager(), this, getName(), indexValuePairDef);

			// create() must run before getIndex is read, because it builds the range from the
			// definition.
			indexValuePairRule.create();
			
			if(indexValuePairRule.getIndex() == null)
			{
				if(rule != null)
				{
					rule.update(indexValuePairDef);
				}
				else
				{
					rule	=	indexValuePairRule;
					
					super.addRule(rule);				
				}
			}
			else
			{
				if(!this.ruleMap.containsKey(indexValuePairRule.getIndex()))
				{
					this.ruleMap.put(indexValuePairRule.getIndex(), indexValuePairRule);
					
					super.addRule(indexValuePairRule);				
				}
				else
				{
					// For a range already present, the new rule is dropped and the existing one
					// takes the definition, so repeated positions add no rules.
					IndexValuePairRule	existingIndexValuePairRule	=	ruleMap.get(indexValuePairRule.getIndex());
					
					existingIndexValuePairRule.update(indexValuePairDef);
				}
			}
		}
		
	}
}
