/*
 * Builds rule, validator, parser, action and transformer objects from a fixed table that ties each
 * data TYPE to its implementing classes, creating them by reflection through constructors with
 * agreed signatures. Rule definitions arrive as DataFormat objects whose "TYPE" string selects the
 * table entry, and each created rule receives this manager and its parent rule. Validators are
 * chosen afterwards from the rule's class and associated type, so a rule must exist before its
 * validator can be built. A second path infers a type from a sample value and creates rules in
 * learning mode. The table is a static map filled once when the class loads, and concrete
 * subclasses supply the regex, list, template and IP-group lookups.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.DomainParser;
import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.UrlParser;
import com.zoho.waf.core.parser.csv.ApacheCommonsCSVParser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.parser.geoip.ZohoGeoIPParser;
import com.zoho.waf.core.parser.useragent.UAUseragentParser;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.action.Action.ACTION_TYPE;
import com.zoho.waf.core.rule.action.RuleAction;
import com.zoho.waf.core.rule.transformer.SplitTransformer;
import com.zoho.waf.core.rule.transformer.Transformer;
import com.zoho.waf.core.rule.transformer.Transformer.TRANSFORMER_TYPE;
import com.zoho.waf.core.template.JSONArrayTemplateValidator;
import com.zoho.waf.core.template.JSONObjectTemplateValidator;
import com.zoho.waf.core.template.PropertiesTemplateValidator;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.core.type.IPGroup;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.core.util.TypeDiscovery;
import com.zoho.waf.core.validator.ArrayValidator;
import com.zoho.waf.core.validator.BlobValidator;
import com.zoho.waf.core.validator.BooleanValidator;
import com.zoho.waf.core.validator.CSVValidator;
import com.zoho.waf.core.validator.CharacterValidator;
import com.zoho.waf.core.validator.DiskFileValidator;
import com.zoho.waf.core.validator.GeoIPValidator;
import com.zoho.waf.core.validator.UploadFileValidator;
import com.zoho.waf.core.validator.CollectionInputValidator;
import com.zoho.waf.core.validator.DomainValidator;
import com.zoho.waf.core.validator.HttpRequestValidator;
import com.zoho.waf.core.validator.HttpResponseValidator;
import com.zoho.waf.core.validator.IndexValuePairRuleSetValidator;
import com.zoho.waf.core.validator.IndexValuePairValidator;
import com.zoho.waf.core.validator.JSONArrayValidator;
import com.zoho.waf.core.validator.JSONObjectValidator;
import com.zoho.waf.core.validator.KeyValuePairRuleSetValidator;
import com.zoho.waf.core.validator.KeyValuePairValidator;
import com.zoho.waf.core.validator.MapValidator;
import com.zoho.waf.core.validator.NumericValidator;
import com.zoho.waf.core.validator.PropertiesValidator;
import com.zoho.waf.core.validator.RuleComponentSetValidator;
import com.zoho.waf.core.validator.RuleSetValidator;
import com.zoho.waf.core.validator.UrlValidator;
import com.zoho.waf.core.validator.UserAgentValidator;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.ValueValidator;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public abstract class RuleEngineManager {
	
	private static final Logger LOGGER = Logger.getLogger(RuleEngineManager.class.getName());
	/**
	 * Filled once by the static block below with one entry per RULE_MANAGER constant;
	 * getRuleManager reads it and no shown code changes it afterwards.
	 */
	private static final Map<TYPE, RULE_MANAGER> RULE_ENGINE_MANAGER = new HashMap<>();	

	/**
	 * Each constant names a TYPE, the Rule class built for it, the Validator class that checks
	 * input against such a rule and, for DOMAIN, USERAGENT, URL, CSV and GEO_IP only, a Parser
	 * class. DOUBLE, FLOAT, INT, LONG and SHORT share NumericRule and NumericValidator, and
	 * STRING, URL, DISK_FILE and GEO_IP all use ValueRule.
	 */
	private enum RULE_MANAGER implements RuleManager {

		COLLECTION					(TYPE.COLLECTION, 				CollectionInputRule.class, 			CollectionInputValidator.class),
		MAP							(TYPE.MAP, 						MapCollectionRule.class, 			MapValidator.class),
		ARRAY 						(TYPE.ARRAY, 					ArrayRule.class, 					ArrayValidator.class),
		JSONOBJECT 					(TYPE.JSONOBJECT, 				JSONObjectRule.class, 				JSONObjectValidator.class),
		JSONARRAY 					(TYPE.JSONARRAY, 				JSONArrayRule.class, 				JSONArrayValidator.class),
		PROPERTIES 					(TYPE.PROPERTIES, 				PropertiesRule.class, 				PropertiesValidator.class),
		STRING 						(TYPE.STRING, 					ValueRule.class,					ValueValidator.class),
		UPLOADED_FILE				(TYPE.UPLOADED_FILE,			UploadFileRule.class,				UploadFileValidator.class),
		HTTP_REQUEST 				(TYPE.HTTP_REQUEST, 			HttpRequestRule.class,				HttpRequestValidator.class),
		HTTP_RESPONSE 				(TYPE.HTTP_RESPONSE,			HttpResponseRule.class,				HttpResponseValidator.class),
		KEY_VALUE_PAIR 				(TYPE.KEY_VALUE_PAIR,			KeyValuePairRule.class,				KeyValuePairValidator.class),
		INDEX_VALUE_PAIR 			(TYPE.INDEX_VALUE_PAIR,			IndexValuePairRule.class,			IndexValuePairValidator.class),
		/**
		 * A null rule class means a BOOLEAN definition cannot become a rule: getRuleInstance and
		 * getRuleWithLearning fail for it, while newValidatorInstance can still build
		 * BooleanValidator.
		 */
		BOOLEAN 					(TYPE.BOOLEAN, 					null, 								BooleanValidator.class),
		DOUBLE 						(TYPE.DOUBLE, 					NumericRule.class, 					NumericValidator.class),
		FLOAT 						(TYPE.FLOAT, 					NumericRule.class, 					NumericValidator.class),
		INT 						(TYPE.INT, 						NumericRule.class, 					NumericValidator.class),
		LONG 						(TYPE.LONG, 					NumericRule.class, 					NumericValidator.class),
		SHORT 						(TYPE.SHORT, 					NumericRule.class, 					NumericValidator.class),
		DOMAIN 						(TYPE.DOMAIN, 					DomainRule.class, 					DomainValidator.class, 		DomainParser.class),
		USERAGENT 					(TYPE.USERAGENT, 				UserAgentRule.class, 				UserAgentValidator.class, 	UAUseragentParser.class),
		URL 						(TYPE.URL, 						ValueRule.class, 					UrlValidator.class, 		UrlParser.class),
		CSV 						(TYPE.CSV, 						CSVRule.class, 						CSVValidator.class, 		ApacheCommonsCSVParser.class),
		DISK_FILE 					(TYPE.DISK_FILE, 				ValueRule.class, 					DiskFileValidator.class),
		CHAR 						(TYPE.CHAR, 					CharacterRule.class, 				CharacterValidator.class),
		GEO_IP 						(TYPE.GEO_IP, 					ValueRule.class, 					GeoIPValidator.class, 		ZohoGeoIPParser.class),
		RULESET 					(TYPE.RULESET, 					RuleSet.class, 						RuleSetValidator.class),
		KEY_VALUE_PAIR_SET 			(TYPE.KEY_VALUE_PAIR_SET,		KeyValuePairRuleSet.class,			KeyValuePairRuleSetValidator.class),
		INDEX_VALUE_PAIR_SET 		(TYPE.INDEX_VALUE_PAIR_SET,		IndexValuePairRuleSet.class, 		IndexValuePairRuleSetValidator.class),
		RULE_COMPONENT_SET 			(TYPE.RULE_COMPONENT_SET, 		RuleComponentSet.class,				RuleComponentSetValidator.class);

		private TYPE type;
		private Class<? extends Rule> rule;
		private Class<? extends Validator> validator;
		private Class<? extends Parser> parser;

		RULE_MANAGER(TYPE type, Class<? extends Rule> rule,Class<? extends Validator> validator,Class<? extends Parser> parser) {
			this.type = type;
			this.rule = rule;
			this.validator = validator;
			this.parser = parser;
		}
		
		/**
		 * Leaves parser null, which getParserInstance reports as PARSER_INITIALIZATION_FAILED.
		 */
		RULE_MANAGER(TYPE type, Class<? extends Rule> rule,Class<? extends Validator> validator) {
			this.type = type;
			this.rule = rule;
			this.validator = validator;
		}
		
		@Override
		public Class<? extends Parser> getParser() {
			return parser;
		}

		@Override
		public TYPE getType() {
			return type;
		}

		@Override
		public Class<? extends Rule> getRule() {
			return rule;
		}

		@Override
		public Class<? extends Validator> getValidator() {
			return validator;
		}
	}
	
	static {
		// Every constant has a distinct TYPE, so no entry overwrites another.
		for (RULE_MANAGER ruleManager : RULE_MANAGER.values()) {
			RULE_ENGINE_MANAGER.put(ruleManager.getType(), ruleManager);
		}
	}
	
	
	public Rule getRuleInstance(DataFormat dataFormat) throws RuleException {
		return getRuleInstance(null, dataFormat);
	}
	
	/**
	 * Upper-cases the "TYPE" string and resolves it with Enum.valueOf, so "jsonObject" selects
	 * JSONOBJECT and JSONObjectRule; an unknown name throws IllegalArgumentException rather than
	 * RuleException, and a missing TYPE returns null.
	 */
	public Rule getRuleInstance(Rule parent, DataFormat dataFormat) throws RuleException {
		String type = dataFormat.getString("TYPE");
		
		if(type!=null) {
			TYPE typeObj = TYPE.valueOf(TYPE.class, StringUtil.toUpperCase(type));
			return getRuleInstance(parent, typeObj, dataFormat);
		}
		
		return null;
	}
	
	public Rule getRuleInstance(Rule parent, TYPE type, DataFormat dataFormat) throws RuleException {
		Class<? extends Rule> classOfRule = null;
		RuleManager ruleManager = getRuleManager(type);
		if(ruleManager != null) {
			classOfRule = ruleManager.getRule();
		}
		if (classOfRule == null) {
			LOGGER.log(Level.SEVERE, "No rule class found for given rule type. Rule Type: {0}", type);
			throw new RuleException(RuleErrorCode.RULE_INITIALIZATION_FAILED);
		}
		
		try {
			// The rule class must declare a constructor taking exactly (RuleEngineManager, Rule,
			// DataFormat); a missing constructor or an exception inside it arrives as a
			// ReflectiveOperationException, whose cause is unwrapped so the constructor's own
			// exception is reported.
			Rule rule = classOfRule.getDeclaredConstructor(RuleEngineManager.class, Rule.class, DataFormat.class).newInstance(this, parent, dataFormat);

			// Checked after construction because emptiness is known only once the rule has read
			// its definition.
			if (rule.isEmptyRule()) {
				LOGGER.log(Level.SEVERE, "Empty rule not allowed. Rule: {0}", dataFormat.getOriginal());
				throw new RuleException(RuleErrorCode.INVALID_RULE);
			}

			return rule;
		} catch (ReflectiveOperationException e) {
			LOGGER.log(Level.SEVERE, "Rule instance creation failed. Rule Type: {0}", type);
			throw new RuleException(RuleErrorCode.RULE_INITIALIZATION_FAILED, e.getCause()!=null?e.getCause():e);	
		}
	}
	
	public Rule getRuleWithLearning(Rule parent, Object value) {
		// Names the learned rule after its parent, or leaves the name null when there is no
		// parent.
		return getRuleWithLearning(parent, parent!=null?parent.getName():null, value);
	}
	
	public Rule getRuleWithLearning(Rule parent, String name, Object value) {
	
		// The raw value is first converted to the object the rule will hold, and the TYPE is
		// derived from that converted object, so the table lookup and the rule both see the same
		// form.
		Object object = TypeDiscovery.getTypeObject(value);
		TYPE type = TypeDiscovery.objectToType(object);
		
		Class<? extends Rule> classOfRule = null;
		RuleManager ruleManager = getRuleManager(type);
		if(ruleManager != null) {
			classOfRule = ruleManager.getRule();
		}
		if (classOfRule == null) {
			LOGGER.log(Level.SEVERE, "No rule class found for given rule type. Rule Type: {0}", type);
			// Unlike getRuleInstance, failures on this path surface as unchecked
			// RuntimeExceptions, including those from rule constructors and create calls.
			throw new RuntimeException(RuleErrorCode.RULE_INITIALIZATION_FAILED.getMessage());
		}
		
		try {
			// Rule sets are constructed empty by name and then filled from the object with
			// createAndUpdate; other rules take the object in their constructor and build
			// themselves with create. On both paths LEARNING is set before creation.
			if (RuleSet.class.isAssignableFrom(classOfRule)) {
				RuleSet policy = (RuleSet) classOfRule.getDeclaredConstructor(RuleEngineManager.class, Rule.class, String.class).newInstance(this, parent, name);
				policy.setMode(Mode.LEARNING);
				policy.createAndUpdate(object);
				return policy;
			}
			else {
				Rule rule = classOfRule.getDeclaredConstructor(RuleEngineManager.class, Rule.class, String.class, Object.class).newInstance(this, parent, name, object);
				rule.setMode(Mode.LEARNING);
				rule.create();
				return rule;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Resolves the rule stored under key inside a parent definition: a nested definition is built
	 * in full, otherwise a numeric reference under key + "_RULE_ID" becomes a ValueRule holding
	 * that identifier. For key "PARAM" with PARAM_RULE_ID = 42L the result is a ValueRule with
	 * identifier "42"; with neither present it returns null.
	 */
	public Rule getRuleInstance(Rule parent, DataFormat object, String key, boolean isLearnAllowed) throws RuleException {
		
		DataFormat representationObject = object.getFirstChildAsFormat(key);
		Rule rule = null;
		
		if (representationObject != null) {
			rule = getRuleInstance(parent, representationObject);
		} else {
			String identifier = getRuleId(key, object);

			if (identifier != null) {
				rule = new ValueRule(this, parent, identifier);
			}
		}

		if (rule != null) {
			// When learning is not allowed, a rule with no mode or in LEARNING mode is forced to
			// CONTROL; when it is allowed, the mode stays as built, null included.
			if (rule.getMode() == null) {
				if (!isLearnAllowed) {
					rule.setMode(Mode.CONTROL);
				}
			} else if (rule.getMode() == Mode.LEARNING && !isLearnAllowed) {
				rule.setMode(Mode.CONTROL);
			}

		}

		return rule;
	}
	
	private String getRuleId(String key, DataFormat object) {
		Object id = object.get(getNameByID(key));
		
		// Only Long values count as references; an Integer, String or other value yields null, so
		// the caller returns no rule.
		if(id!=null && id instanceof Long) {
			return Long.toString((Long)id);
		}
		
		return null;
	}
	
	/**
	 * Builds the reference key read by getRuleId, e.g. "HEADER" becomes "HEADER_RULE_ID".
	 */
	public String getNameByID(String name) {
		return name + "_RULE_ID"; //No I18N
	}
	
	public Validator getValidatorInstance(Rule rule, Object input) throws RuleException {
		if (rule == null) {
			LOGGER.log(Level.SEVERE, "Null Rule passed");
			throw new RuleException(RuleErrorCode.ERROR_VALIDATOR_NOT_FOUND);
		}

		// CollectionInputRule is tested before ValueRule because it is passed where a ValueRule is
		// expected, so it is a ValueRule subtype and would otherwise take the plain value branch.
		if (rule instanceof CollectionInputRule) {
			CollectionInputRule collectionInputRule = (CollectionInputRule) rule;
			TYPE type = collectionInputRule.getAssociatedType();
			if (type != null) {
				// TEMPLATE_MATCH needs the JSON object, JSON array or properties template
				// validator instead of the table's validator for the associated type.
				if(OPERATOR.TEMPLATE_MATCH.equals(collectionInputRule.getOperator())) {
					return newTemplateValidatorInstance(type, ValueRule.class, collectionInputRule, input);
				}
				else {
					// The table's validator for the associated type must declare a
					// (CollectionInputRule, Object) constructor; a rule with no associated type
					// falls through to ERROR_VALIDATOR_NOT_FOUND.
					return newValidatorInstance(type, CollectionInputRule.class, rule, input);
				}
			}
		}
		else if (rule instanceof ValueRule) {
			ValueRule valueRule = (ValueRule) rule;
			TYPE type = valueRule.getAssociatedType();
			if (type != null) {
					return newValidatorInstance(type, ValueRule.class, rule, input);
			}
		}
		else if (rule instanceof RuleSet) {
			RuleSet ruleset = (RuleSet) rule;
			return getRuleSetValidatorInstance(ruleset,input);
		}
		else if (rule instanceof BlobRule) {
			// BlobRule has no table entry, so its validator is created directly.
			return new BlobValidator(rule, input);
		}

		LOGGER.log(Level.SEVERE, "Validator not found for the Rule Class: {0}", rule.getClass().getTypeName());
		throw new RuleException(RuleErrorCode.ERROR_VALIDATOR_NOT_FOUND);
	}

	public RuleSetValidator getRuleSetValidatorInstance(RuleSet ruleset, Object input) throws RuleException {
		// The rule set's own TYPE picks the validator, e.g. KEY_VALUE_PAIR_SET gives
		// KeyValuePairRuleSetValidator; the cast throws ClassCastException if the mapped class is
		// not a RuleSetValidator.
		TYPE type = ruleset.getRuleSetType();
		if (type != null) {
			return (RuleSetValidator) newValidatorInstance(type, RuleSet.class, ruleset, input);
		}
		LOGGER.log(Level.SEVERE, "Rule Set Validator not found for the Rule Set Class: {0}", ruleset.getClass().getTypeName());
		throw new RuleException(RuleErrorCode.ERROR_VALIDATOR_NOT_FOUND);
	}
	
	private Validator newTemplateValidatorInstance(TYPE type, Class<?> ruleClass, ValueRule rule, Object input) throws RuleException {
		
		// Only these three structured types have template validators; any other associated type
		// fails with TEMPLATE_VALIDATOR_NOT_FOUND.
		switch (type) {
				case JSONOBJECT:
					return new JSONObjectTemplateValidator(rule, input);
				case JSONARRAY:
					return new JSONArrayTemplateValidator(rule, input);
				case PROPERTIES:
					return new PropertiesTemplateValidator(rule, input);
				default:
					LOGGER.log(Level.SEVERE, " Template Validator not found for the type: {0}", type);
					throw new RuleException(RuleErrorCode.TEMPLATE_VALIDATOR_NOT_FOUND);
		}
		
	}

	/**
	 * ruleClass selects the constructor signature, because getDeclaredConstructor matches
	 * parameter types exactly: for STRING and ValueRule.class this calls ValueValidator(ValueRule,
	 * Object), and a validator declaring only a narrower parameter type would not be found.
	 */
	private Validator newValidatorInstance(TYPE type, Class<?> ruleClass, Rule rule, Object input) throws RuleException {
		Class<? extends Validator> classOfRule = null;
		RuleManager ruleManager = getRuleManager(type);
		if(ruleManager != null) {
			classOfRule = ruleManager.getValidator();
		}
		if (classOfRule == null) {
			LOGGER.log(Level.SEVERE, "No validator found for given type. Rule Type: {0}", type);
			throw new RuleException(RuleErrorCode.VALIDATOR_INITIALIZATION_FAILED);
		}
		try {
			return classOfRule.getDeclaredConstructor(ruleClass, Object.class).newInstance(rule, input);
		} catch (ReflectiveOperationException e) {
			LOGGER.log(Level.SEVERE, "Validator initialization failed. Rule Type: {0}", type);
			throw new RuleException(RuleErrorCode.VALIDATOR_INITIALIZATION_FAILED, e.getCause()!=null?e.getCause():e);
		}
	}
	
	/**
	 * Protected so a subclass can resolve types differently; a null or unregistered type yields
	 * null, which each caller turns into its own initialization error.
	 */
	protected RuleManager getRuleManager(TYPE type) {
		if(RULE_ENGINE_MANAGER.containsKey(type)) {
			return RULE_ENGINE_MANAGER.get(type);
		}
		return null;
	}
	
	/**
	 * Builds a parser through its (String) constructor around the raw input; only types registered
	 * with a parser class succeed, and constructor exceptions are unwrapped to their cause as for
	 * rules and validators.
	 */
	public Parser getParserInstance(TYPE type, String input) throws ParseException {
		
		Class<? extends Parser> classOfParser = null;
		RuleManager ruleManager = getRuleManager(type);
		
		if(ruleManager != null) {
			classOfParser = ruleManager.getParser();
		}

		try {
			if(classOfParser == null) {
				LOGGER.log(Level.SEVERE, "Parser is not found for the type:{0}", type);
				throw new ParseException(ParseErrorCode.PARSER_INITIALIZATION_FAILED);
			}
			
			return classOfParser.getDeclaredConstructor(String.class).newInstance(input);
			
		} catch (ReflectiveOperationException e) {
			LOGGER.log(Level.SEVERE, "Parser is not found for the type:{0}", type);
			throw new ParseException(ParseErrorCode.PARSER_INITIALIZATION_FAILED, e.getCause()!=null?e.getCause():e);
		}
	}
	
	/**
	 * EVENT, COUNT and RULE all receive a RuleAction built from the whole definition; any other
	 * type or a missing TYPE ends in INVALID_ACTION_TYPE, while a name unknown to ACTION_TYPE
	 * throws IllegalArgumentException from valueOf.
	 */
	public Action getActionInstance(DataFormat actionRO) throws RuleException {
	

		String type = actionRO.getString("TYPE");
		
		if(type != null) {
			
			ACTION_TYPE typeObj = ACTION_TYPE.valueOf(StringUtil.toUpperCase(type));
			
			switch (typeObj) {
			case EVENT:
			case COUNT:
			case RULE:
				return new RuleAction(this, actionRO);
			default:
				break;
			}
		}
		
		LOGGER.log(Level.SEVERE, "Invalid Action Type:{0} for WAFAgentRuleEngineManager", type);
		throw new RuleException(RuleErrorCode.INVALID_ACTION_TYPE);
	}

	/**
	 * Lookups by key that each concrete subclass must supply.
	 */
	public abstract Pattern getRegex(String key);
	
	public abstract List<String> getList(String key);
	
	/**
	 * Reads "TRANSFORMER_TYPE" rather than "TYPE"; only SPLIT is built, and any other or missing
	 * value fails with INVALID_TRANSFORMER_TYPE.
	 */
	public Transformer getTransformerInstance(DataFormat object) throws RuleException {
		
		String typeAsString = object.getString("TRANSFORMER_TYPE");
		
		if(typeAsString !=null) {
			TRANSFORMER_TYPE type = TRANSFORMER_TYPE.valueOf(StringUtil.toUpperCase(typeAsString)); 
			
			switch (type) {
				case SPLIT:
					return new SplitTransformer(object);
				default:
					break;
			}
		}
		
		LOGGER.log(Level.SEVERE, "Invalid Trans formerType:{0} for WAFAgentRuleEngineManager", typeAsString);
		throw new RuleException(RuleErrorCode.INVALID_TRANSFORMER_TYPE);
	}
	
	public abstract Template getTemplate(String key);
	
	/**
	 * IP groups are looked up by a numeric key, unlike the string keys of the other lookups.
	 */
	public abstract IPGroup getIPGroup(long key);
}
