package com.zoho.waf.core.validator;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.wrapper.TimedPatternMatcherFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Validates a value against a {@link ValueRule}: it parses the input into its typed definition, compares it with the
 * rule's operator and reference, then checks the rules of the value's components and properties. A rule in learning
 * mode learns the input it does not match. The STRING validator and the base of the typed ones.
 */
public class ValueValidator extends Validator {

	private static final Logger LOGGER = Logger.getLogger(ValueValidator.class.getName());

	protected Object input;
	protected ValueRule valueRule;
	private Object parsedObject;
	private boolean parsed;

	public ValueValidator(ValueRule rule, Object input) {
		super(rule);
		this.valueRule = rule;
		this.input = input;
	}

	/** The input as it is, or the value of a string definition */
	protected void parse() throws ParseException {
		parsedObject = input;
		parsed = true;
	}

	public Object getParsedObject() throws ParseException {
		if (!parsed) {
			parse();
		}
		return parsedObject;
	}

	@Override
	public void validate() throws ValidationException, ParseException, RuleException {
		validateInput();
		super.validate();
	}

	/** Compares, then checks the component and property rules; a rule in learning mode learns what did not match. */
	public boolean validateInput() throws ValidationException, ParseException, RuleException {
		result = new ValidationResult(this, false);
		boolean matched = compare() && validateComponents() && validateProperties();
		if (!matched && valueRule.isLearningModeEnabled()) {
			try {
				valueRule.update(getParsedObject());
			} catch (RuleException e) {
				throw new ValidationException(ValidatorErrorCode.RULE_LEARNING_FAILED, e);
			}
			matched = true;
		}
		if (matched) {
			if (result.getValidatedObject() == null) {
				result.setValidatedObject(getParsedObject());
			}
			result.setMatched(true);
		}
		return matched;
	}

	protected boolean compare() throws ValidationException, ParseException, RuleException {
		OPERATOR operator = valueRule.getOperator();
		if (operator == null) {
			return true;
		}
		Object reference = valueRule.getReference();
		String inputValue = getInputAsString();
		boolean ignoreCase = !valueRule.isCaseSensitive();
		switch (operator) {
		case EQUAL_TO:
			return inputValue != null && valueInReference(inputValue, reference, ignoreCase);
		case NOT_EQUAL:
			return inputValue == null || !valueInReference(inputValue, reference, ignoreCase);
		case IN:
			return inputValue != null && valueInReferenceList(reference, inputValue);
		case NOT_IN:
			return inputValue == null || !valueInReferenceList(reference, inputValue);
		case CONTAINS:
		case NOT_CONTAINS:
		case STARTS_WITH:
		case ENDS_WITH:
			boolean found = inputValue != null && anyReference(reference, ref -> textMatch(operator, ignoreCase ? StringUtil.toLowerCase(inputValue) : inputValue,
					ignoreCase ? StringUtil.toLowerCase(ref) : ref));
			return operator == OPERATOR.NOT_CONTAINS ? !found : found;
		case REGEX_MATCH:
			return inputValue != null && TimedPatternMatcherFactory.matcher(pattern(reference), inputValue).matches();
		case REGEX_FIND:
			return inputValue != null && TimedPatternMatcherFactory.matcher(pattern(reference), inputValue).find();
		case LIKE:
		case NOT_LIKE:
			boolean like = inputValue != null && TimedPatternMatcherFactory.matcher(likePattern(String.valueOf(reference), ignoreCase), inputValue).matches();
			return operator == OPERATOR.LIKE ? like : !like;
		case RANGE:
			Comparable rangeInput = getRangeInput();
			return rangeInput != null && anyRange(reference, rangeInput);
		case GREATER_THAN:
		case GREATER_EQUAL:
		case LESS_THAN:
		case LESS_EQUAL:
			Comparable value = getRangeInput();
			if (value == null || reference == null) {
				return false;
			}
			int compared = Double.compare(Double.parseDouble(value.toString()), Double.parseDouble(reference.toString()));
			return operator == OPERATOR.GREATER_THAN ? compared > 0 : operator == OPERATOR.GREATER_EQUAL ? compared >= 0
					: operator == OPERATOR.LESS_THAN ? compared < 0 : compared <= 0;
		case IS_EMPTY:
			return inputValue == null || inputValue.isEmpty();
		case IS_VALID:
			return inputValue != null && !inputValue.isEmpty();
		case HAS:
		case NOT_HAS:
			// the properties of the value decide
			return true;
		default:
			LOGGER.log(Level.SEVERE, "Operator {0} is not supported for rule {1}", new Object[] {operator, valueRule.getName()});
			throw new RuleException(RuleErrorCode.INVALID_RULE_OPERATOR);
		}
	}

	/** An input that did not parse (a number in words, say) is in no range */
	private Comparable getRangeInput() throws ParseException {
		return getParsedObject() == null ? null : getInputForRangeCheck();
	}

	/** The value that a range or an ordering compares: the input as a number */
	protected Comparable getInputForRangeCheck() throws ParseException {
		String value = getInputAsString();
		try {
			return value == null ? null : Double.valueOf(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Whether the input is one of the reference values: a list, or a named list of the rule engine */
	protected boolean valueInReferenceList(Object reference, String input) throws RuleException {
		if (reference instanceof Collection) {
			return valueInReference(input, reference, !valueRule.isCaseSensitive());
		}
		List<String> list = valueRule.getRuleEngineManager().getList(String.valueOf(reference));
		if (list == null) {
			throw new RuleException(RuleErrorCode.INVALID_RULE_REFERENCE);
		}
		return valueInReference(input, list, !valueRule.isCaseSensitive());
	}

	/** Whether the input equals the reference: one of a list, a whole match of a pattern, or the literal */
	protected boolean valueInReference(Object input, Object reference, boolean ignoreCase) throws RuleException {
		if (reference instanceof Collection) {
			for (Object item : (Collection<?>) reference) {
				if (valueInReference(input, item, ignoreCase)) {
					return true;
				}
			}
			return false;
		}
		if (reference instanceof Pattern) {
			return TimedPatternMatcherFactory.matcher((Pattern) reference, String.valueOf(input)).matches();
		}
		if (reference == null) {
			return false;
		}
		return ignoreCase ? String.valueOf(reference).equalsIgnoreCase(String.valueOf(input)) : String.valueOf(reference).equals(String.valueOf(input));
	}

	/** Validates one component of the parsed value against the rule of that component, if it has one */
	public ValidationResult validateComponent(Component component) throws ValidationException, ParseException, RuleException {
		Rule componentRule = valueRule.getComponentRule(component);
		Object parsed = getParsedObject();
		if (componentRule == null || !(parsed instanceof TypeDefinition)) {
			return null;
		}
		ParsedObject componentValue = ((TypeDefinition) parsed).getParsedComponentValue(component);
		ValidationResult componentResult = Validator.validate(componentRule, componentValue == null ? null : componentValue.getValue());
		if (result == null) {
			result = new ValidationResult(this, false);
		}
		result.addComponentResult(component, componentResult);
		return componentResult;
	}

	private boolean validateComponents() throws ValidationException, ParseException, RuleException {
		Map<Rule, Component> componentRules = valueRule.getComponentRules();
		if (componentRules == null) {
			return true;
		}
		for (Component component : componentRules.values()) {
			ValidationResult componentResult = validateComponent(component);
			if (componentResult != null && !componentResult.isMatched()) {
				return false;
			}
		}
		return true;
	}

	/** Every property rule must match the property of the value; with NOT_HAS, not all of them may */
	private boolean validateProperties() throws ValidationException, ParseException, RuleException {
		Object parsed = getParsedObject();
		if (!(parsed instanceof TypeDefinition) || ((TypeDefinition) parsed).getProperties() == null) {
			// a value that could not be parsed (a domain that is no domain) has none of the properties asked for
			return valueRule.getOperator() != OPERATOR.HAS;
		}
		boolean allMatched = true;
		for (Property property : ((TypeDefinition) parsed).getProperties().values()) {
			Rule propertyRule = valueRule.getPropertyRule(property);
			if (propertyRule != null) {
				ValidationResult propertyResult = Validator.validate(propertyRule, ((TypeDefinition) parsed).getProperty(property));
				result.addPropertyResult(property, propertyResult);
				allMatched &= propertyResult.isMatched();
			}
		}
		return valueRule.getOperator() == OPERATOR.NOT_HAS ? !allMatched : allMatched;
	}

	@Override
	public void validateAction() throws ValidationException {
		if (rule.getActions() != null) {
			List<Action> actions = result.isMatched() ? rule.getTrueActions() : rule.getFalseActions();
			for (Action action : actions) {
				try {
					action.doAction(input, rule, result);
				} catch (GeneralException e) {
					throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATION_ACTION).setCause(e);
				}
			}
		}
	}

	private String getInputAsString() throws ParseException {
		Object parsed = getParsedObject();
		if (parsed instanceof StringDefinition) {
			parsed = ((StringDefinition) parsed).getValue();
		}
		return parsed == null ? null : String.valueOf(parsed);
	}

	private interface TextPredicate {
		boolean test(String reference);
	}

	private static boolean anyReference(Object reference, TextPredicate predicate) {
		if (reference instanceof Collection) {
			return ((Collection<?>) reference).stream().anyMatch(item -> predicate.test(String.valueOf(item)));
		}
		return reference != null && predicate.test(String.valueOf(reference));
	}

	private static boolean textMatch(OPERATOR operator, String input, String reference) {
		switch (operator) {
		case STARTS_WITH:
			return input.startsWith(reference);
		case ENDS_WITH:
			return input.endsWith(reference);
		default:
			return input.contains(reference);
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean anyRange(Object reference, Comparable input) {
		if (reference instanceof Collection) {
			return ((Collection<?>) reference).stream().anyMatch(range -> range instanceof Range && ((Range<?>) range).contains(input));
		}
		return reference instanceof Range && ((Range<?>) reference).contains(input);
	}

	private static Pattern pattern(Object reference) {
		return reference instanceof Pattern ? (Pattern) reference : Pattern.compile(String.valueOf(reference));
	}

	/** SQL LIKE: % is any text, _ any one character */
	private static Pattern likePattern(String like, boolean ignoreCase) {
		StringBuilder regex = new StringBuilder();
		for (char c : like.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
	}
}
