package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.format.DataFormat;

/**
 * This class is responsible to deal with the rules for CSV input.
 */
public class CSVRule extends CollectionInputRule {
	/**
	 * Built from stored rule data; element handling comes from CollectionInputRule, and this class
	 * adds only the CSV type.
	 */
	public CSVRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}
	
	public CSVRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object object) throws RuleException {
		super(ruleEngineManager, parent, name, null);
	}  
	
	@Override
	public TYPE getAssociatedType() {
		return TYPE.CSV;
	}	
	
	
}
