/*
 * Builds a rule for an array reference: each element is paired with its index and fed into a
 * single IndexValuePairRuleSet that becomes the item rule, and the array length is recorded as the
 * maximum size.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.IndexValuePair;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.format.DataFormat;

/**
 * This class is responsible to deal with array rule. 
 * It will contain the array object as a reference
 */
public class ArrayRule  extends CollectionInputRule{
	public ArrayRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object); 
	}
	
	public ArrayRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, object);
	}
	
	@Override
	public TYPE getAssociatedType() {
		return TYPE.ARRAY;
	}
	
	@Override
	public void create() throws RuleException {
		// References that are not Object arrays leave maxSize and itemRule unchanged; for
		// {"a","b"} maxSize is 2 and the pairs (0,"a") and (1,"b") are added.
		if(getReference() instanceof Object[]) {
			Object[] arrayObject = (Object[]) getReference();
			this.maxSize = arrayObject.length;
			IndexValuePairRuleSet itemRule = new IndexValuePairRuleSet(getRuleEngineManager(), this, getName());
			for(int i=0;i<arrayObject.length;i++) {
				IndexValuePair indexValuePair = new IndexValuePair(i, arrayObject[i]);
				itemRule.createAndUpdate(indexValuePair);
			}
			this.itemRule = itemRule;
		}
	}
}
