/*
 * Holds the outcome of one rule's validation as a tree: the matched flag and validated object,
 * plus child results keyed by property, component or custom component name, and a set of results
 * from rules within a collection. Child containers are created on first add and stay null until
 * then, and toJSONObject walks the tree recursively to serialize it.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.util.format.FormatFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidationResult {

	
	private final Rule rule;
	private boolean matched;
	private Object validatedObject = null; 
	/**
	 * Null until a result is added or a map is set, so getters can return null.
	 */
	private Map<Property, ValidationResult> propertyResults;
	private Map<Component, ValidationResult> componentResults;
	private Map<String, ValidationResult> customComponentResults;
	/**
	 * ValidationResult does not override equals or hashCode, so this set keeps each added
	 * instance, compared by identity, in unspecified order.
	 */
	private Set<ValidationResult> collectionRuleResults;
	
	/**
	 * Takes the rule from the validator; the matched flag is given separately.
	 */
	public ValidationResult(Validator validator, boolean matched) {
		this(validator.getRule(), matched);
	}
	
	public ValidationResult(Rule rule, boolean matched) {
		this.rule = rule;
		this.matched = matched;
	}
	
	public Rule getRule() {
		return rule;
	}
	public void setMatched(boolean matched) {
		this.matched = matched;
	}
	public boolean isMatched() {
		return matched;
	}
	public void setValidatedObject(Object input) {
		this.validatedObject = input;
	}
	public Object getValidatedObject() {
		return validatedObject;
	}
	public Map<Property, ValidationResult> getPropertyResults() {
		return propertyResults;
	}

	/**
	 * Stores the given map itself, so later additions through addPropertyResult write into the
	 * caller's map.
	 */
	public void setPropertyResults(Map<Property, ValidationResult> propertyResult) {
		this.propertyResults = propertyResult;
	}

	public void addPropertyResult(Property property, ValidationResult propertyResult) {
		if (this.propertyResults == null) {
			this.propertyResults = new HashMap<Property, ValidationResult>();
		}
		this.propertyResults.put(property, propertyResult);
	}

	public Map<Component, ValidationResult> getComponentResults() {
		return componentResults;
	}

	public void setComponentResults(Map<Component, ValidationResult> componentResult) {
		this.componentResults = componentResult;
	}

	public Map<String, ValidationResult> getCustomComponentResults() {
		return customComponentResults;
	}

	
	public void addComponentResult(Component component, ValidationResult componentResult) {
		if (this.componentResults == null) {
			this.componentResults = new HashMap<>();
		}
		this.componentResults.put(component, componentResult);
	}
	
	public void addCustomComponentResult(String component, ValidationResult customComponentResult) {
		if (this.customComponentResults == null) {
			this.customComponentResults = new HashMap<>();
		}
		this.customComponentResults.put(component, customComponentResult);
	}

	public Set<ValidationResult> getCollectionRuleResults() {
		return collectionRuleResults;
	}

	public void setCollectionRuleResults(Set<ValidationResult> ruleResults) {
		this.collectionRuleResults = ruleResults;
	}
	
	public void addCollectionRuleResult(ValidationResult ruleResult) {
		if(collectionRuleResults == null) {
			collectionRuleResults = new HashSet<ValidationResult>();
		}
		collectionRuleResults.add(ruleResult);
	}

	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		// The rule is written in its original JSON form from getData, so rule must not be null
		// here.
		jsonObject.put("RULE", rule.getData(FormatFactory.JSON).getOriginal());
		jsonObject.put("IS_MATCHED", matched);

		// Sections are written only for non-null containers, so a result without children has just
		// RULE and IS_MATCHED.
		if (getPropertyResults() != null) { 
			JSONObject propertyResults = new JSONObject();
			for (Map.Entry<Property, ValidationResult> propertyResultEntry : getPropertyResults().entrySet()) {
				// Entries are keyed by name; two properties with the same name leave only the one
				// written last, and HashMap order decides which.
				propertyResults.put(propertyResultEntry.getKey().getName(),
						propertyResultEntry.getValue().toJSONObject());
			}
			jsonObject.put("PROPERTY_RESULT", propertyResults);
		}

		if (getComponentResults() != null) {
			JSONObject componentResults = new JSONObject();
			for (Map.Entry<Component, ValidationResult> componentResultEntry : getComponentResults().entrySet()) {
				componentResults.put(componentResultEntry.getKey().getName(),
						componentResultEntry.getValue().toJSONObject());
			}
			jsonObject.put("COMPONENT_RESULT", componentResults);
		}

		if (getCollectionRuleResults() != null) {
			JSONArray collectionRuleResults = new JSONArray();
			// Each child serializes itself recursively, so deep trees produce deeply nested JSON.
			for (ValidationResult ruleResult : getCollectionRuleResults()) {
				collectionRuleResults.put(ruleResult.toJSONObject());
			}
			jsonObject.put("COLLECTION_RULE_RESULT", collectionRuleResults);
		}

		return jsonObject;
	}
	
	@Override
	public String toString() {
		return toJSONObject().toString();
	}
	
}
