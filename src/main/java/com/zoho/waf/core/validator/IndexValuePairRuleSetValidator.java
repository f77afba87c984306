/*
 * Validates an index/value pair against a rule set. The input is turned into a pair once and
 * cached; when the rule set carries a logical expression the inherited iteration decides,
 * otherwise only the rule held for the pair's index is checked. Checking a rule validates the
 * pair's value against that rule's value rule and records a result for the rule in this
 * validator's collection results.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.IndexValuePairRule;
import com.zoho.waf.core.rule.IndexValuePairRuleSet;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.type.IndexValuePair;
import com.zoho.waf.core.type.def.IndexValuePairDefinition;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This class performs rule set validation for Index value pair input.
 * 
 * 
 */
public class IndexValuePairRuleSetValidator extends RuleSetValidator {

	private static final Logger LOGGER = Logger.getLogger( IndexValuePairRuleSetValidator.class.getName() );
	
	private IndexValuePairRuleSet indexValuePairRuleSet;
	/**
	 * Filled lazily by parse; stays null when the input is neither a pair definition nor a
	 * Map.Entry.
	 */
	private IndexValuePairDefinition indexValuePairDef;

	public IndexValuePairRuleSetValidator(RuleSet ruleSet, Object input) {
		super(ruleSet, input);
		this.indexValuePairRuleSet = (IndexValuePairRuleSet) ruleSet;
	}
	
	@Override
	protected void parse() throws ParseException {
		if(input instanceof IndexValuePairDefinition)  {
			this.indexValuePairDef =  (IndexValuePairDefinition)input;
		}else if(input instanceof Map.Entry) {
			@SuppressWarnings("unchecked")
			Map.Entry<Object,Object> entry = (Map.Entry<Object,Object>)input;
			// The entry key must be an Integer, otherwise the cast throws ClassCastException; for
			// example an entry 2 -> "abc" becomes the pair with index 2 and value "abc".
			this.indexValuePairDef = new IndexValuePair((Integer)entry.getKey(),entry.getValue());
		}
	}

	@Override
	public IndexValuePairDefinition getParsedObject() throws ParseException {
		if(indexValuePairDef == null) {
			parse();
		}
		return indexValuePairDef;
	}
	
	
	/** 
	 * This method is responsible to iterate the {@link IndexValuePairRuleSet} 
	 * for validation against the {@link IndexValuePairRule}
	 * 
	 * @return return true if LogicalExpression is satisfies otherwise false 
	 * @throws ValidationException
	 * @throws ParseException
	 * @throws RuleException
	 */
	@Override
	protected boolean iterateRules() throws ValidationException, ParseException, RuleException {
		
		LogicalExpression expression = indexValuePairRuleSet.getLogicalExpression();
		if(expression != null){
			return super.iterateRules();
		}
		// Without a logical expression, an empty rule list is treated as an invalid rule set and
		// raises a RuleException.
		if(this.indexValuePairRuleSet.getRules().isEmpty()) {
			LOGGER.log(Level.WARNING, "IndexValuePairRulset : {0} is Invalid ", ruleSet);
			throw new RuleException(RuleErrorCode.INVALID_RULE);
		} 
		Integer index = this.getParsedObject().getIndex();
		// For the pair with index 2, only the rule the set holds for index 2 is used; if it holds
		// none, the pair does not match and false is returned.
		IndexValuePairRule indexValueRule = this.indexValuePairRuleSet.getRule(index);
		
		if(indexValueRule == null) {
			return false;
		}
		if(!checkRule(indexValueRule)) {
			return false;
		}
		return true;
	}
	
	/**
	 * This method performs {@link IndexValuePairRuleSet} and {@link IndexValuePairRule}'s ValueRule validation.
	 * It will return true when the inputValue matches the indexValuePairRule's ValueRule
	 */
	@Override
	protected boolean validateRule(Rule rule) throws ValidationException, ParseException, RuleException {
		
		IndexValuePairRule indexValueRule = (IndexValuePairRule)rule;
		if(indexValueRule.getValueRule() != null) {
			// Reads the cached pair directly instead of through getParsedObject, so parsing must
			// already have happened, as iterateRules does before checkRule.
			ValidationResult result = Validator.validate(indexValueRule.getValueRule(), this.indexValuePairDef.getValue());
			// The recorded result is built with true for the index rule, while the return value
			// comes from the value rule's own match.
			ValidationResult arrayResult = new ValidationResult(indexValueRule,true);
			this.getResult().addCollectionRuleResult(arrayResult);
			return result.isMatched();
		}
		return true;
	}
}
