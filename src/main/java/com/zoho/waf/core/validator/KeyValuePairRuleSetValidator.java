/*
 * Validates one key/value pair against a key/value rule set. The input is either a key/value
 * definition or a Map.Entry, which parse wraps as a KeyValuePair and getParsedObject caches. When
 * the rule set has a logical expression, iteration takes the inherited path. Otherwise the pair is
 * matched first by an exact-key rule, then by the dynamic rules in order. If neither matches,
 * learning mode may update the rule set before false is returned.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.KeyValuePairRule;
import com.zoho.waf.core.rule.KeyValuePairRuleSet;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeyValuePairRuleSetValidator extends RuleSetValidator {

	private static final Logger LOGGER = Logger.getLogger(KeyValuePairRuleSetValidator.class.getName());
	/**
	 * The constructor's ruleSet, cast once so that the key/value accessors used during iteration
	 * can be reached.
	 */
	private KeyValuePairRuleSet keyValuePairRuleSet;
	private KeyValuePairDefinition keyValuePairDef;

	public KeyValuePairRuleSetValidator(RuleSet ruleSet, Object input)
	{
		super(ruleSet, input);
		keyValuePairRuleSet = (KeyValuePairRuleSet)ruleSet;
	}

	/**
	 * Any other input type leaves keyValuePairDef null, so getParsedObject runs parse again on
	 * every call and returns null.
	 */
	protected void parse() throws ParseException
	{
		if (this.input instanceof KeyValuePairDefinition) {
			keyValuePairDef = (KeyValuePairDefinition) this.input;
		} else if (this.input instanceof Map.Entry) {
			Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) this.input;
			keyValuePairDef = new KeyValuePair(entry.getKey(), entry.getValue());
		}
	}	

	public KeyValuePairDefinition getParsedObject() throws ParseException
	{
		if(keyValuePairDef == null)
		{
			parse();
		}
		return keyValuePairDef;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean iterateRules() throws ValidationException, ParseException, RuleException
	{
		LogicalExpression expression = keyValuePairRuleSet.getLogicalExpression();
		if(expression != null)
		{
			return super.iterateRules();
		}	
		
		Object key = getParsedObject().getKey();
		Object valObject = getParsedObject().getValue();
		
		// An exact-key lookup. The key result is recorded as matched with no further check,
		// because the lookup already found the key. With a value rule, the pair matches only if
		// the value matches too, so a known key with a failing value gives false.
		KeyValuePairRule keyValuePairDefiniteRule = keyValuePairRuleSet.getRule(key);	
		if (keyValuePairDefiniteRule != null) {
			ValidationResult keyResult = new ValidationResult(keyValuePairDefiniteRule.getKeyRule(), true);
			ValidationResult keyValuePairResult ;
			
			if(keyValuePairDefiniteRule.getValueRule() != null){
				ValidationResult valueResult = Validator.validate(keyValuePairDefiniteRule.getValueRule(), valObject);
				keyValuePairResult = new ValidationResult(keyValuePairDefiniteRule, keyResult.isMatched() && valueResult.isMatched());		
				keyValuePairResult.addComponentResult(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY,keyResult);
				keyValuePairResult.addComponentResult(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.VALUE,valueResult);
				
			} else {
				keyValuePairResult = new ValidationResult(keyValuePairDefiniteRule, keyResult.isMatched());	
				keyValuePairResult.addComponentResult(KeyValuePairDefinition.KEY_VALUE_PAIR_COMPONENT.KEY,keyResult);
			}
			
			getResult().addCollectionRuleResult(keyValuePairResult);
			return keyValuePairResult.isMatched();
		}
		
		// Dynamic rules are tried in iteration order, and only the first matching result is
		// recorded. Results that do not match are dropped.
		for(KeyValuePairRule keyValuePairDynamicrule:keyValuePairRuleSet.getDynamicRules()){	
			ValidationResult keyValuePairResult = Validator.validate(keyValuePairDynamicrule, getParsedObject());
			if (keyValuePairResult.isMatched()) {
				getResult().addCollectionRuleResult(keyValuePairResult);
				return keyValuePairResult.isMatched();
			}	
		}	

		// Reached only when no rule matched. A learning failure is logged and rethrown as
		// RULE_LEARNING_FAILED. After a successful update, the pair is still reported as unmatched
		// unless the rule list is empty.
		if(keyValuePairRuleSet.isLearningModeEnabled()) {
			try {
				keyValuePairRuleSet.update(getParsedObject());
			}catch (RuleException e) {
				LOGGER.log(Level.SEVERE, "Rule learning failed at KeyValuePair policy \"{0}\" rule iteration. Exception: {1}", new Object[]{keyValuePairRuleSet.getName(), e.getMessage()});
				throw new ValidationException(ValidatorErrorCode.RULE_LEARNING_FAILED, e);
			}
		}
		// An empty rule list raises INVALID_RULE instead of returning false.
		if(keyValuePairRuleSet.getRules().isEmpty()){
			LOGGER.log(Level.WARNING, "KeyValuePairRulset : {0} is Invalid ", ruleSet);
			throw new RuleException(RuleErrorCode.INVALID_RULE);
		}
		return false;
	}

}
