/*
 * Map collection rule that reports its type as PROPERTIES and otherwise inherits map handling
 * unchanged.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;

public class PropertiesRule extends MapCollectionRule
{

	public PropertiesRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		super(ruleEngineManager, parent, object);
	}

	public PropertiesRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException
	{
		// The object argument is ignored; null is passed to the superclass in its place.
		super(ruleEngineManager, parent, name, null);
	}

	@Override
	public TypeDefinition.TYPE getAssociatedType()
	{
		return TypeDefinition.TYPE.PROPERTIES;
	}
}
