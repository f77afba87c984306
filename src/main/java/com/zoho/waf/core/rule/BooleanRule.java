/*
 * Builds a rule for a boolean field with the equality operator. The reference may come from a
 * configured value or be learnt from observed inputs through update, where a second observed value
 * clears both reference and operator and leaves the rule empty.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.BooleanType;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is responsible to deal with the rules for Boolean
 * operators --> equalTo
 */
public class BooleanRule extends ValueRule {
	private static final Logger LOGGER = Logger.getLogger(BooleanRule.class.getName());

	public BooleanRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}
	
	public BooleanRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object value) throws RuleException {
		// The cast picks the superclass constructor that takes an operator and passes none.
		super(ruleEngineManager, parent, name, value, (OPERATOR) null);
	}
	
	@Override
	void initReference(Object reference) throws RuleException {
		// A null reference is accepted and left unset; any value not recognised as boolean is
		// rejected.
		if(WAFCommonUtil.isBoolean(reference)) {
			this.reference = WAFCommonUtil.toBoolean(reference);
		}else if(reference!=null) {
			LOGGER.log(Level.SEVERE, "This Boolean rule reference :{0} is not boolean", reference);
			throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
		}
	}
	
	@Override
	public void create() throws RuleException {
		// The operator is set only when a boolean reference exists, so a rule without one keeps a
		// null operator.
		if(getReference() instanceof Boolean) {
			this.operator = OPERATOR.EQUAL_TO;
		}
	}
	
	@Override
	public void update(Object input) {
		// Unwraps BooleanType inputs and converts everything else, so the stored reference is the
		// converted value.
		if(input instanceof BooleanType) {
			input=((BooleanType)input).getValue();
		}else {
			input=WAFCommonUtil.toBoolean(input);
		}
			
		// The first input becomes the reference; any second input clears it even when both values
		// are equal, because the values are not compared.
		if(this.reference==null) {
			this.reference=input;
		} else if(this.reference!=null){
			//If multiple value found for a boolean field then have operator and reference as empty
			this.reference=null;
			this.operator=null;
		}
	}
	@Override
	public TYPE getAssociatedType() {
		return TYPE.BOOLEAN;
	}
	
	@Override
	public boolean isEmptyRule() {
		// A reference with no operator, as left by update alone, does not count as empty.
		if(this.operator==null && this.reference==null) {
			return true;
		}
		return false;
	}
	
}
