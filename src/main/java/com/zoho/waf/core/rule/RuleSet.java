package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A set of rules joined by a logical operator (AND, OR) or by an expression over their tags.
 * <pre>{@code {"TYPE":"ruleset", "EXPRESSION":"OR", "RULE":[{...}, {...}]}}</pre>
 */
public class RuleSet extends Rule {

	public static final String RULE = "RULE";

	// filled by initialize() during Rule's constructor: no initialiser
	private List<Rule> rules;

	public RuleSet(RuleEngineManager ruleEngineManager) throws RuleException {
		super(ruleEngineManager);
	}

	/** A set of the given rules, all of which must match */
	public RuleSet(RuleEngineManager ruleEngineManager, Collection<DataFormat> ruleDatas) throws RuleException {
		super(ruleEngineManager);
		this.logicalOperator = LogicalOperator.AND;
		for (DataFormat ruleData : ruleDatas) {
			addRule(initObjectRule(ruleData));
		}
	}

	public RuleSet(RuleEngineManager ruleEngineManager, Rule parent, DataFormat data) throws RuleException {
		super(ruleEngineManager, parent, data);
	}

	public RuleSet(RuleEngineManager ruleEngineManager, Rule parent, String name) throws RuleException {
		super(ruleEngineManager, parent, name);
	}

	/** Reads the child rules before the expression over their tags is parsed */
	@Override
	protected void initialize(DataFormat data) throws RuleException {
		super.initialize(data);
		Collection<DataFormat> ruleDatas = data.getAllChildAsFormat(RULE);
		if (ruleDatas != null) {
			for (DataFormat ruleData : ruleDatas) {
				addRule(initObjectRule(ruleData));
			}
		}
	}

	protected Rule initObjectRule(DataFormat data) throws RuleException {
		return getRuleEngineManager().getRuleInstance(this, data);
	}

	@Override
	protected void addRule(Rule rule) {
		if (rules == null) {
			rules = new ArrayList<>();
		}
		rules.add(rule);
		super.addRule(rule);
	}

	public List<Rule> getRules() {
		return rules;
	}

	public TypeDefinition.TYPE getRuleSetType() {
		return TypeDefinition.TYPE.RULESET;
	}

	/** Learning: a rule for the value, of the type the value has */
	public void createAndUpdate(Object value) throws RuleException {
		addRule(getRuleEngineManager().getRuleWithLearning(this, value));
	}

	@Override
	public boolean isEmptyRule() {
		return rules == null || rules.stream().allMatch(Rule::isEmptyRule);
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put("TYPE", getRuleSetType().getName());
		if (rules != null) {
			data.putChildViaFormat(RULE, rules.stream().map(rule -> rule.getData(formatter)).collect(Collectors.toList()));
		}
		return data;
	}

	public static class Builder implements RuleBuilder<RuleSet, Builder> {

		private final RuleSet ruleSet;

		public Builder(RuleEngineManager ruleEngineManager, LogicalOperator logicalOperator) throws RuleException {
			this.ruleSet = new RuleSet(ruleEngineManager);
			this.ruleSet.logicalOperator = logicalOperator;
		}

		public Builder append(Rule rule) {
			ruleSet.addRule(rule);
			return this;
		}

		@Override
		public RuleSet build() {
			return ruleSet;
		}
	}
}
