/*
 * Validates a typed input whose components are matched against the per-component rules of a rule
 * component set. Components are visited in the order of the definition's component map. Each
 * component can start new candidate rules, either by an exact lookup on its parsed value or by
 * running the set's rules that need evaluation. Every rule already started must keep matching
 * later components and is dropped on its first failure. Rules still standing at the end are
 * recorded and have their actions run; if none remain, learning mode may update the set.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleComponentSet;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.MapAndSet;
import com.zoho.waf.util.error.GeneralException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleComponentSetValidator extends RuleSetValidator {

	private static final Logger LOGGER = Logger.getLogger(RuleComponentSetValidator.class.getName());

	/**
	 * Field initializers run after super(ruleSet, input) returns, so rule is read only after the
	 * parent constructor has finished.
	 */
	private RuleComponentSet ruleComponentSet = (RuleComponentSet)rule;
	private TypeDefinition typeDef;

	public RuleComponentSetValidator(RuleSet ruleSet, Object input)
	{
		super(ruleSet, input);
	}

	/**
	 * Re-reads the input on each call, so input that is not a TypeDefinition gives null.
	 */
	public TypeDefinition getParsedObject() throws ParseException
	{
		if (this.input instanceof TypeDefinition) {
			typeDef = (TypeDefinition) this.input;
		}
		return typeDef;
	}

	@Override
	public boolean iterateRules() throws ValidationException , ParseException, RuleException
	{
		TypeDefinition typeDef = getParsedObject();
		Map<Integer, Component> components =  typeDef.getComponents();
		Map<Rule,ValidationResult> activeRules =  new HashMap<>();
		for (Component component : components.values())
		{
			// New rules are merged only after the active ones are checked against this component,
			// so no rule is checked twice against the component that started it. putAll replaces
			// the result of a rule that was already active.
			Map<Rule,ValidationResult> newRules = getRules(component,typeDef);
			if(!activeRules.isEmpty()){
				validateActiveRules(activeRules,component,typeDef);
			}
			if(newRules!=null){            
				activeRules.putAll(newRules);
			}

		}
		// With learning on and nothing matched, the set is updated and true is returned with no
		// rule results and no actions.
		if(activeRules.isEmpty()) {
			if(ruleComponentSet.isLearningModeEnabled() == false) {
				return false;
			}
			try {
				ruleComponentSet.update(getParsedObject());
			} catch (RuleException e) {
				LOGGER.log(Level.SEVERE, "Rule learning failed at rule component set \"{0}\" rule iteration. Exception: {1}", new Object[]{ruleComponentSet.getName(), e.getMessage()});
				throw new ValidationException(ValidatorErrorCode.RULE_LEARNING_FAILED, e);
			}
		}
		for (Map.Entry<Rule, ValidationResult> ruleResultEntry : activeRules.entrySet()) {
			ValidationResult ruleResult = ruleResultEntry.getValue();
			result.addCollectionRuleResult(ruleResult);
			validateAction(ruleResultEntry.getKey(), ruleResult);
		}
		return  true;
	}


	@Override
	public Map<Rule,ValidationResult> validateComponent(Component component)throws ValidationException , ParseException, RuleException
	{  
		Map<Rule,ValidationResult> newRules = getRules(component,getParsedObject());
		if(newRules!=null){
			return newRules;
		}
		return Collections.emptyMap();
	}

	/**
	 * A null result keeps the rule active without adding a component result, and a false result
	 * removes the rule. Removal goes through the iterator so the loop over the same map stays
	 * valid.
	 */
	private void validateActiveRules(Map<Rule,ValidationResult> activeRules,Component component,TypeDefinition typeDef)throws ValidationException , ParseException,RuleException
	{
		Iterator<Map.Entry<Rule, ValidationResult>> it = activeRules.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Rule, ValidationResult> entry = it.next();
			ValueValidator validator = (ValueValidator) entry.getKey().getRuleEngineManager().getValidatorInstance(entry.getKey(), typeDef);
			ValidationResult result = validator.validateComponent(component);
			if(result != null){
				if(result.isMatched()){
					activeRules.get(entry.getKey()).addComponentResult(component,result);
				}
				else{
					it.remove();
				}
			}
		}
	}     

	/**
	 * Example: if the component's parsed value is "GET" and the map part has an entry for "GET",
	 * every unexpired rule there starts as matched, with its component rule as the component
	 * result. The value is also recorded as validated on the definition. The set part's rules are
	 * then run one at a time.
	 */
	private Map<Rule,ValidationResult> getRules(Component component,TypeDefinition typeDef)throws ValidationException , ParseException,RuleException
	{
		Map<Rule,ValidationResult> activeRules = new HashMap<Rule,ValidationResult>();
		MapAndSet componentRules = ruleComponentSet.geComponentRule(component);
		if(componentRules!=null)
		{
			ParsedObject parsedObject = typeDef.getParsedComponentValue(component);
			if (parsedObject.hasValue()){
				Set<ValueRule> rulesList = (Set<ValueRule>) componentRules.getMapEntry(parsedObject.getValue());
				if(rulesList != null && !rulesList.isEmpty()){
					typeDef.setValidatedComponentValue(component, parsedObject.getValue());
					for(ValueRule rule : rulesList){
						if(!rule.isExpired()){
							ValidationResult result = new ValidationResult(rule,true);
							result.addComponentResult(component, new ValidationResult(rule.getComponentRule(component),true));
							activeRules.put(rule, result);
						}
					}
				}
			}
			Set<ValueRule> setRules = componentRules.getSet();
			validateRules(activeRules,setRules,component,typeDef);
		}
		return activeRules;
	}

	private static void validateRules(Map<Rule,ValidationResult> activeRules,Set<ValueRule> refRules,
			Component component,TypeDefinition typeDef)throws ValidationException , ParseException,RuleException 
	{
		if(refRules!=null)
		{
			for(ValueRule rule : refRules)
			{
				if(!rule.isExpired()){
					ValueValidator valueValidator = (ValueValidator) rule.getRuleEngineManager().getValidatorInstance(rule, typeDef);
					ValidationResult result = valueValidator.validateComponent(component);
					if(result!=null && result.isMatched())
					{
						// A rule already started by the map lookup keeps its result and also gains
						// this component's result.
						activeRules.computeIfAbsent(rule,k->new ValidationResult(rule,true)).addComponentResult(component,result);
					}
				}
			}
		}
	}

	/**
	 * Picks the true or false action list by the match flag and runs each action with the parsed
	 * input. A GeneralException stops the remaining actions and becomes ERROR_VALIDATION_ACTION.
	 */
	public void validateAction(Rule rule,ValidationResult result) throws ValidationException
	{
		List<Action> actions;
		if(rule.getActions() != null){
			if(result.isMatched()){
				actions = rule.getTrueActions();
			}
			else{
				actions = rule.getFalseActions();
			}
			for(Action action : actions){
				try {
					action.doAction(getParsedObject(), rule, result);
				} catch (GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}
		}
	}
}
