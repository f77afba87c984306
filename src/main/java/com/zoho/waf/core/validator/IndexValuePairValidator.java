/*
 * Turns an index/value pair definition or a Map.Entry into a cached pair so the inherited
 * value-rule checks can run on it.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.type.IndexValuePair;
import com.zoho.waf.core.type.def.IndexValuePairDefinition;

import java.util.Map;

/**
 * <p>This class performs value rule validation for Index value pair input.
 * 
 * 
 */
public class IndexValuePairValidator extends ValueValidator {
	
	
	private IndexValuePairDefinition indexValuePairDef;

	public IndexValuePairValidator(ValueRule rule, Object input) {
		super(rule, input);
	}

	@Override
	protected void parse() throws ParseException {
		if(input instanceof IndexValuePairDefinition)  {
			this.indexValuePairDef =  (IndexValuePairDefinition)input;
		}else if(input instanceof Map.Entry) {
			@SuppressWarnings("unchecked")
			Map.Entry<Integer,Object> entry = (Map.Entry<Integer,Object>)input;
			// The key is unboxed with intValue, so a null key throws NullPointerException and a
			// non-Integer key throws ClassCastException; an entry 3 -> "x" yields index 3 and
			// value "x".
			this.indexValuePairDef = new IndexValuePair(entry.getKey().intValue(),entry.getValue());
		}
	}

	@Override
	public IndexValuePairDefinition getParsedObject() throws ParseException {
		if(indexValuePairDef == null) {
			parse();
		}
		return indexValuePairDef;
	}

}
