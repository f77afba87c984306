/*
 * Evaluates a rule set against one input. validate runs iterateRules, which walks the set's
 * logical expression tree if it has one and otherwise its flat rule list, adding each child result
 * to the shared result. The base validate then calls validateAction, which fires the true or false
 * actions. The input is parsed once, cached, and reused by every child rule.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleSetValidator extends Validator {

	private static final Logger LOGGER = Logger.getLogger(RuleSetValidator.class.getName());
	/**
	 * The same object the base class keeps in rule, held here as a RuleSet.
	 */
	protected RuleSet ruleSet;
	protected Object  input;
	private Object parsedObject;
	
	public RuleSetValidator(RuleSet ruleSet, Object input) {
		super(ruleSet);
		this.ruleSet = ruleSet;
		this.input = input;
	}	
	protected void parse() throws ParseException {
		parsedObject = input;
	}
	/**
	 * Parses lazily; a null input keeps the cache null, so parse runs again on each call.
	 */
	public Object getParsedObject() throws ParseException {
		if(parsedObject == null) {
			parse();
		}
		return parsedObject;
	}
	
	@Override
	public void validate() throws ValidationException, ParseException, RuleException {
		result = new ValidationResult(rule, false);
		boolean isMatched = iterateRules();
		if (isMatched) {
			// A validated object already set by a child is kept; otherwise the parsed input is
			// stored.
			if(result.getValidatedObject() == null) {
				result.setValidatedObject(getParsedObject());
			}
			result.setMatched(true);
		}
		// Must follow setMatched, since validateAction chooses the actions from
		// result.isMatched().
		super.validate();
	}
	
	public Map<Rule, ValidationResult> validateComponent(Component component)
			throws ValidationException, ParseException, RuleException {
		return null;
	}
	

	@Override
	public void validateAction() throws ValidationException {
		if(rule.getActions() != null) {
			List<Action> actions;
			if (result.isMatched()) {
				actions = rule.getTrueActions();
			} else {
				actions = rule.getFalseActions();
			}
			for (Action action : actions) {
				try {
					action.doAction(input, rule, result);
				} catch (GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}	
		}
	}

	/**
	 * Stops at the first rule that settles the set: false under AND, true under OR. Otherwise the
	 * last rule's result is returned, e.g. OR over false, false gives false. An empty rule list
	 * leaves isMatched null, which throws INVALID_RULE.
	 */
	protected boolean iterateRules() throws ValidationException, ParseException, RuleException {
		Boolean isMatched = null;
		LogicalExpression expression = ruleSet.getLogicalExpression();
		if (expression != null) {
			isMatched = checkExpression(expression);
			if(!isMatched) {
				return false;
			}
		} else {
			List<Rule> rules = ruleSet.getRules();	
			for(Rule rule : rules) {
				isMatched = checkRule(rule);
				if (isValidMatch(isMatched)) {
					return isMatched;
				}
			}		
		}
		if(isMatched == null) {
			LOGGER.log(Level.WARNING, "Rulset : {0} is Invalid ", ruleSet);
			throw new RuleException(RuleErrorCode.INVALID_RULE);
		}
		return isMatched;
	}
	
	/**
	 * A null entry counts as matched in learning mode, once the rule set has been updated from the
	 * parsed input; otherwise it is rejected as invalid.
	 */
	protected final boolean checkRule(Rule rule) throws ValidationException, ParseException, RuleException {
		if (rule != null) {
			return validateRule(rule);
		} 
		if(ruleSet.isLearningModeEnabled()) {
			try {
				this.ruleSet.update(getParsedObject());
				return true;
			}
			catch(RuleException e){
				LOGGER.log(Level.SEVERE, "Rule learning failed at rule set \"{0}\" rule iteration. Exception: {1}",
						new Object[]{this.ruleSet.getName(), e.getMessage()});
				throw new ValidationException(ValidatorErrorCode.RULE_LEARNING_FAILED ,e);
			}
		}
		LOGGER.log(Level.WARNING, "Rule : {0} of following RuleSet : {1} is Invalid", new Object[]{rule, ruleSet});
		throw new RuleException(RuleErrorCode.INVALID_RULE);	
	}
	protected boolean validateRule(Rule rule) throws ValidationException, ParseException, RuleException {
		ValidationResult ruleResult = ValueValidator.validate(rule, getParsedObject());
		result.addCollectionRuleResult(ruleResult);
		return ruleResult.isMatched();
	}
	
	/**
	 * True when this single result decides the set under its operator; with any operator besides
	 * AND and OR it is never true, so the loop runs to the end.
	 */
	boolean isValidMatch(boolean isMatched) {
		if ((LogicalOperator.AND.equals(ruleSet.getLogicalOperator()) && !isMatched) 
				|| (LogicalOperator.OR.equals(ruleSet.getLogicalOperator()) && isMatched)) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Leaf nodes have no operator and hold a ValueRule, run by a validator from its engine
	 * manager. Inner nodes short-circuit: AND with a false left side, or OR with a true one, skips
	 * the right side, whose results are then never recorded.
	 */
	private boolean checkExpression(LogicalExpression expression) throws ValidationException, ParseException, RuleException {
		LogicalOperator logicalOperator = expression.getLogicalOperator();
		if(logicalOperator == null) {
			ValueRule rule = (ValueRule)expression.getCondition();
			Validator validator = rule.getRuleEngineManager().getValidatorInstance(rule, getParsedObject());
			validator.validate();
			this.result.addCollectionRuleResult(validator.getResult());
			return validator.getResult().isMatched();
		}
		boolean lMatch = checkExpression(expression.getLeftExpr());
		if ((LogicalOperator.AND.equals(logicalOperator) && !lMatch) 
				|| (LogicalOperator.OR.equals(logicalOperator) && lMatch)) {
			return lMatch;
		} 
		boolean rMatch = checkExpression(expression.getRightExpr());
		switch(logicalOperator) {
			case AND : return lMatch && rMatch;
			case OR : return lMatch || rMatch;
			default: LOGGER.log(Level.WARNING, "Expression : {0} of following RuleSet : {1} is Invalid", new Object[]{expression, ruleSet});
			throw new RuleException(RuleErrorCode.INVALID_RULE);
		}
	}
}
