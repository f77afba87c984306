/*
 * Reads a value rule from its data and turns the configured reference into the object its
 * validators compare with. initialize reads TYPE, OPERATOR, REFERENCE_FORMAT, CASE_SENSITIVE and
 * REFERENCE, in that order, and then builds child rules for the type's components and for
 * CUSTOM_COMPONENTS. initReference picks the form of the reference from the format and the
 * operator. During learning, update widens a single expected value into a list. getData writes the
 * rule back with the same keys, preferring the reference text as configured.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.ReferenceFormat;
import com.zoho.waf.core.type.def.NumericDefinition;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.MapUtil;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * A rule that compares one value with a reference through an operator: a literal, a list, a regex, a range or a
 * template, as the reference format and the operator say. For a structured type (a key-value pair, a URL, an HTTP
 * request, ...) it also holds a rule per component and per property of the value.
 * <pre>{@code {"TYPE":"string", "OPERATOR":"regex_match", "REFERENCE_FORMAT":"REGEX", "REFERENCE":"[a-z]+", "CASE_SENSITIVE":true}}</pre>
 */
public class ValueRule extends Rule {

	private static final Logger LOGGER = Logger.getLogger(ValueRule.class.getName());

	/**
	 * The keys that initialize reads and getData writes, so a rule's data survives a round trip
	 * through both.
	 */
	private static final String TYPE_KEY = "TYPE";
	private static final String OPERATOR_KEY = "OPERATOR";
	private static final String REFERENCE = "REFERENCE";
	private static final String REFERENCE_FORMAT = "REFERENCE_FORMAT";
	private static final String CASE_SENSITIVE = "CASE_SENSITIVE";
	private static final String CUSTOM_COMPONENTS = "CUSTOM_COMPONENTS";

	// no field of this class has an initialiser: Rule's constructor fills them through initialize() before it would run
	protected OPERATOR operator;
	/**
	 * After initReference this is a List of strings, a Pattern, a template name, whatever
	 * RangeUtil.createRange returns, a Boolean, or the literal text. update can replace it with a
	 * list.
	 */
	protected Object reference;
	/**
	 * The reference text as configured. getData writes it instead of the resolved object, so a
	 * Pattern or a named list is saved as the text it came from. update clears it when it widens
	 * the reference.
	 */
	protected String unResolvedReference;
	protected ReferenceFormat referenceFormat;
	protected TypeDefinition.TYPE type;
	/**
	 * Null counts as case sensitive in isCaseSensitive.
	 */
	private Boolean caseSensitive;
	/**
	 * Keyed by rule, with the component as the value. Looking up a component therefore goes
	 * through MapUtil.getKeyByValue. The LinkedHashMap keeps insertion order, and getData writes
	 * the components in that order.
	 */
	private Map<Rule, Component> componentRules;
	private Map<Property, Rule> propertyRules;
	private Rule customComponentsRule;

	public ValueRule(RuleEngineManager ruleEngineManager) throws RuleException {
		super(ruleEngineManager);
	}

	public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, String name) throws RuleException {
		super(ruleEngineManager, parent, name);
	}

	public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat data) throws RuleException {
		super(ruleEngineManager, parent, data);
	}

	/** A rule that expects the given value (learning, or a rule built in code) */
	public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object reference) throws RuleException {
		this(ruleEngineManager, parent, name, reference, OPERATOR.EQUAL_TO);
	}

	public ValueRule(RuleEngineManager ruleEngineManager, Rule parent, String name, Object reference, OPERATOR operator) throws RuleException {
		super(ruleEngineManager, parent, name);
		// These are set after super returns, and the reference is stored as given, not passed
		// through initReference. A regex text passed here stays a String, so isPatternRule is
		// false.
		this.operator = operator;
		this.reference = reference;
	}

	@Override
	protected void initialize(DataFormat data) throws RuleException {
		super.initialize(data);
		String typeAsString = data.getString(TYPE_KEY);
		if (typeAsString != null) {
			// Enum valueOf throws IllegalArgumentException for a TYPE name that matches no
			// constant after upper-casing.
			type = TypeDefinition.TYPE.valueOf(StringUtil.toUpperCase(typeAsString));
		}
		Object operatorAsString = data.get(OPERATOR_KEY);
		if (operatorAsString != null) {
			OPERATOR op = OPERATOR.getOperator(operatorAsString.toString());
			if (op == null) {
				LOGGER.log(Level.SEVERE, "Invalid operator {0} in rule {1}", new Object[] {operatorAsString, getName()});
				throw new RuleException(RuleErrorCode.INVALID_RULE);
			}
			// Goes through the overridable initOperator so that a subclass can check or reject the
			// operator.
			initOperator(op);
		}
		// The format and the operator must both be read before the reference, because
		// initReference branches on both.
		referenceFormat = getReferenceFormat(data.getString(REFERENCE_FORMAT));
		Object caseSensitiveValue = data.get(CASE_SENSITIVE);
		caseSensitive = WAFCommonUtil.toBoolean(true, caseSensitiveValue);
		Object referenceValue = data.get(REFERENCE);
		if (referenceValue != null) {
			initReference(referenceValue);
		}
		// Runs after TYPE is read, because getAssociatedType decides which component class is
		// used.
		initComponentRules(data);
		DataFormat customComponents = data.getFirstChildAsFormat(CUSTOM_COMPONENTS);
		if (customComponents != null) {
			customComponentsRule = getRuleEngineManager().getRuleInstance(this, customComponents);
		}
	}

	public TypeDefinition.TYPE getAssociatedType() {
		return type != null ? type : TypeDefinition.TYPE.STRING;
	}

	/**
	 * Turns the configured reference into what the validator compares with: a list for the LIST format or the IN
	 * operators, a Pattern for a regex (a named regex of the engine first), a template's name, a Range, or the literal.
	 */
	void initReference(Object reference) throws RuleException {
		unResolvedReference = String.valueOf(reference);
		// The branches are tried in order. The IN and NOT_IN shortcut applies only when no format
		// is given, so format REGEX with operator IN still yields a Pattern.
		if (referenceFormat == StringDefinition.STRING_REFERENCE_FORMAT.LIST || (referenceFormat == null && (operator == OPERATOR.IN || operator == OPERATOR.NOT_IN))) {
			initReferenceList(reference);
		} else if (referenceFormat == StringDefinition.STRING_REFERENCE_FORMAT.REGEX || operator == OPERATOR.REGEX_MATCH || operator == OPERATOR.REGEX_FIND) {
			// A regex the engine knows by this name is used first. Otherwise the text is compiled,
			// and a PatternSyntaxException, which is a RuntimeException, becomes
			// INVALID_RULE_REFERENCE.
			Pattern pattern = getRuleEngineManager().getRegex(unResolvedReference);
			try {
				this.reference = pattern != null ? pattern : Pattern.compile(unResolvedReference);
			} catch (RuntimeException e) {
				LOGGER.log(Level.SEVERE, "Invalid regex reference {0} in rule {1}", new Object[] {unResolvedReference, getName()});
				throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE, e);
			}
		} else if (referenceFormat == StringDefinition.STRING_REFERENCE_FORMAT.TEMPLATE || operator == OPERATOR.TEMPLATE_MATCH) {
			// the template validators look the template up by its name
			if (getRuleEngineManager().getTemplate(unResolvedReference) == null) {
				LOGGER.log(Level.SEVERE, "Template {0} not found for rule {1}", new Object[] {unResolvedReference, getName()});
				throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
			}
			this.reference = unResolvedReference;
		} else if (referenceFormat == NumericDefinition.NUMERIC_REFERENCE_FORMAT.RANGE || operator == OPERATOR.RANGE) {
			// A rule with no TYPE counts as STRING, so its range bounds are parsed as LONG.
			TypeDefinition.TYPE rangeType = getAssociatedType() == TypeDefinition.TYPE.STRING ? TypeDefinition.TYPE.LONG : getAssociatedType();
			try {
				this.reference = RangeUtil.createRange(unResolvedReference, rangeType);
			} catch (IllegalArgumentException e) {
				throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE, e);
			}
		} else if (referenceFormat == StringDefinition.STRING_REFERENCE_FORMAT.BOOLEAN) {
			this.reference = WAFCommonUtil.toBoolean(reference);
		} else {
			checkReferenceValue(unResolvedReference);
			// A non-String reference is stored as its text. For example, Integer 5 is stored as
			// "5".
			this.reference = reference instanceof String ? reference : unResolvedReference;
		}
	}

	/** A list reference: the engine's named list, else the comma separated values */
	protected void initReferenceList(Object reference) throws RuleException {
		List<String> list;
		// A List given directly has each item turned into text, so [1, "a"] becomes ["1", "a"].
		// Otherwise the engine's list of that name is used, and failing that the text is split on
		// commas.
		if (reference instanceof List) {
			list = new ArrayList<>();
			for (Object item : (List<?>) reference) {
				list.add(String.valueOf(item));
			}
		} else {
			list = getRuleEngineManager().getList(String.valueOf(reference));
			if (list == null) {
				list = StringUtil.splitToList(",", String.valueOf(reference));
			}
		}
		// Each value is checked before the assignment, so a rejected list leaves the reference
		// unchanged.
		checkReferenceList(list);
		this.reference = list;
	}

	/**
	 * Does nothing here. A subclass overrides it to throw for a value its type cannot hold, and it
	 * runs for each list item too.
	 */
	protected void checkReferenceValue(String reference) throws RuleException {
	}

	protected void checkReferenceList(List<String> references) throws RuleException {
		for (String value : references) {
			checkReferenceValue(value);
		}
	}

	protected void initOperator(OPERATOR operator) throws RuleException {
		this.operator = operator;
	}

	protected ReferenceFormat getReferenceFormat(String format) {
		// Only STRING_REFERENCE_FORMAT constants are matched, by getFormat and ignoring case. Any
		// other name, or null, gives null, and initReference then goes by the operator alone.
		if (format != null) {
			for (StringDefinition.STRING_REFERENCE_FORMAT referenceFormat : StringDefinition.STRING_REFERENCE_FORMAT.values()) {
				if (referenceFormat.getFormat().equalsIgnoreCase(format)) {
					return referenceFormat;
				}
			}
		}
		return null;
	}

	public ReferenceFormat getReferenceFormat() {
		return referenceFormat;
	}

	@Override
	public OPERATOR getOperator() {
		return operator;
	}

	public void setOperator(OPERATOR operator) {
		this.operator = operator;
	}

	@Override
	public Object getReference() {
		return reference;
	}

	public void setReference(Object reference) {
		this.reference = reference;
	}

	public boolean isCaseSensitive() {
		return caseSensitive == null || caseSensitive;
	}

	/** An equality with a literal text */
	public boolean isSimpleRule() {
		// A list, pattern or range reference is never simple, even with EQUAL_TO.
		return operator == OPERATOR.EQUAL_TO && reference instanceof String;
	}

	public boolean isPatternRule() {
		return reference instanceof Pattern;
	}

	@SuppressWarnings("rawtypes")
	protected List castToList(Object value) {
		// Null gives an empty list, and a single value is wrapped in a new list. A List is
		// returned as it is, not copied, which is why update copies before adding.
		if (value == null) {
			return new ArrayList();
		}
		if (value instanceof List) {
			return (List) value;
		}
		List list = new ArrayList();
		list.add(value);
		return list;
	}

	/** The rules of the components that the rule's type names, each read from the child of the component's name */
	protected void initComponentRules(DataFormat data) throws RuleException {
		String componentClassName = getAssociatedType().getComponentClassName();
		// A type with no component class has no component rules.
		if (componentClassName == null) {
			return;
		}
		Class<?> componentClass;
		try {
			componentClass = Class.forName(componentClassName);
		} catch (ClassNotFoundException e) {
			// A component class that cannot be loaded is skipped, and the rule loads without
			// component rules.
			LOGGER.log(Level.FINE, "Component class {0} not available", componentClassName);
			return;
		}
		// Takes each constant of the component enum and reads the child named after it.
		for (Object component : componentClass.getEnumConstants()) {
			initComponentRule((Component) component, data);
		}
	}

	@SuppressWarnings("unchecked")
	protected <R extends Rule> R initComponentRule(Component component, DataFormat data) throws RuleException {
		// An existing rule is reused, so calling this again for a component already read does not
		// build a second rule. UploadFileRule does this for FILE_NAME after super.initialize.
		Rule rule = componentRules == null ? null : MapUtil.getKeyByValue(componentRules, component);
		if (rule == null) {
			DataFormat componentData = data.getFirstChildAsFormat(component.getName());
			if (componentData != null) {
				rule = getRuleEngineManager().getRuleInstance(this, componentData);
				addComponentRule(component, rule);
			}
		}
		return (R) rule;
	}

	protected void addComponentRule(Component component, Rule rule) {
		if (componentRules == null) {
			componentRules = new LinkedHashMap<>();
		}
		componentRules.put(rule, component);
	}

	public Rule getComponentRule(Component component) {
		return componentRules == null ? null : MapUtil.getKeyByValue(componentRules, component);
	}

	public void setComponentRule(Component component, Rule rule) {
		if (componentRules != null) {
			// Removes the entry that holds this component, so each component keeps at most one
			// rule after the new one is added.
			componentRules.values().remove(component);
		}
		addComponentRule(component, rule);
	}

	public Map<Rule, Component> getComponentRules() {
		return componentRules;
	}

	public Rule getCustomComponentsRule() {
		return customComponentsRule;
	}

	public Collection<Component> getRuleConfiguredComponents() {
		return componentRules == null ? Collections.emptyList() : componentRules.values();
	}

	@Override
	public Rule getPropertyRule(Property property) {
		return propertyRules == null ? null : propertyRules.get(property);
	}

	@Override
	public void setPropertyRule(Property property, Rule rule) {
		if (propertyRules == null) {
			propertyRules = new LinkedHashMap<>();
		}
		propertyRules.put(property, rule);
	}

	/** The rule of a boolean property read from the data (e.g. "INTERNAL":false), or null when the data does not name it */
	protected BooleanRule getBooleanPropertyRule(Property property, DataFormat data) throws RuleException {
		Object value = data.get(property.getName());
		// When the data does not name the property, no property rule is set.
		if (value == null) {
			return null;
		}
		BooleanRule rule = new BooleanRule(getRuleEngineManager(), this, property.getName(), WAFCommonUtil.toBoolean(value));
		rule.create();
		setPropertyRule(property, rule);
		return rule;
	}

	protected void putBooleanProperty(Property property, BooleanRule rule, DataFormat data) {
		// Writes the reference of the boolean rule under the property's name, the key that
		// getBooleanPropertyRule reads.
		data.put(property.getName(), rule.getReference());
	}

	/** Learning: the value seen widens the reference, from one value to the list of values seen */
	@Override
	public void update(Object input) throws RuleException {
		// A StringDefinition is compared by its value. A null value teaches nothing.
		Object value = input instanceof StringDefinition ? ((StringDefinition) input).getValue() : input;
		if (value == null) {
			return;
		}
		// Trace: learning "a" gives reference "a" with EQUAL_TO. Learning "b" then gives ["a",
		// "b"] with IN and LIST. Learning "a" again changes nothing. Because unResolvedReference
		// is cleared, getData writes the list as "a,b".
		if (reference == null) {
			reference = String.valueOf(value);
			operator = OPERATOR.EQUAL_TO;
		} else if (!castToList(reference).contains(String.valueOf(value))) {
			List<Object> list = new ArrayList<>(castToList(reference));
			list.add(String.valueOf(value));
			reference = list;
			unResolvedReference = null;
			operator = OPERATOR.IN;
			referenceFormat = StringDefinition.STRING_REFERENCE_FORMAT.LIST;
		}
	}

	public void mergeValueRule(ValueRule learnedRule) throws RuleException {
		// Each value the learned rule expects goes through update, so a learned list merges into
		// this rule's reference one value at a time.
		for (Object value : castToList(learnedRule.reference)) {
			update(value);
		}
	}

	@Override
	public boolean isEmptyRule() {
		// With no operator and no child rules the rule is empty, even when a reference is set.
		return operator == null && (componentRules == null || componentRules.isEmpty()) && (propertyRules == null || propertyRules.isEmpty())
				&& customComponentsRule == null;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		data.put(TYPE_KEY, getAssociatedType().getName());
		if (operator != null) {
			data.put(OPERATOR_KEY, operator.getName());
		}
		if (referenceFormat != null) {
			data.put(REFERENCE_FORMAT, referenceFormat.getFormat());
		}
		if (unResolvedReference != null) {
			data.put(REFERENCE, unResolvedReference);
		} else if (reference != null) {
			// The configured text wins. Otherwise a list is joined with commas and any other value
			// is written as its text.
			data.put(REFERENCE, reference instanceof List ? StringUtil.combineStrings(",", (List<?>) reference) : String.valueOf(reference));
		}
		if (!isCaseSensitive()) {
			// Written only when false, since true is the default of isCaseSensitive.
			data.put(CASE_SENSITIVE, false);
		}
		if (componentRules != null) {
			// Each component rule is written under the component's name, the child that
			// initComponentRule reads it from.
			componentRules.forEach((rule, component) -> data.putChildViaFormat(component.getName(), rule.getData(formatter)));
		}
		if (customComponentsRule != null) {
			data.putChildViaFormat(CUSTOM_COMPONENTS, customComponentsRule.getData(formatter));
		}
		return data;
	}

	/**
	 * Builds a value rule in code: {@code new IPRule.Builder(manager).operator(OPERATOR.HAS).internal(false).build()}.
	 */
	public static abstract class AbstractBuilder<R extends ValueRule, B extends AbstractBuilder<R, B>> implements RuleBuilder<R, B> {

		protected R rule;

		protected AbstractBuilder(R base) throws RuleException {
			// The builder changes this base instance in place, and build returns that same
			// instance.
			this.rule = base;
		}

		@SuppressWarnings("unchecked")
		protected B self() {
			return (B) this;
		}

		protected BooleanRule getBooleanPropertyRule(Property property, boolean value) throws RuleException {
			// The property rule takes the rule under construction as its parent and is registered
			// on it.
			BooleanRule propertyRule = new BooleanRule(rule.getRuleEngineManager(), rule, property.getName(), value);
			propertyRule.create();
			rule.setPropertyRule(property, propertyRule);
			return propertyRule;
		}

		public B operator(OPERATOR operator) throws RuleException {
			// Goes through initOperator, so any operator check a subclass adds also applies to
			// rules built in code.
			rule.initOperator(operator);
			return self();
		}

		@Override
		public R build() {
			return rule;
		}
	}
}
