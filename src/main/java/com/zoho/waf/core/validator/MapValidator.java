/*
 * Validates a Map input as a collection, turning each entry into a KeyValuePair and validating the
 * entries one at a time. The map is taken from the input on first use, and its size decides
 * whether iteration happens at all. Subclasses can change the parsing and the way keys and values
 * are read by overriding parse, getKeys and getObject.
 */
package com.zoho.waf.core.validator;

import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.CollectionInputRule;
import com.zoho.waf.core.rule.MapCollectionRule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.KeyValuePair;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.Map;
import java.util.Set;

public class MapValidator extends CollectionInputValidator {

	private Map<Object, Object> map;
	MapCollectionRule mapCollectionRule;

	public MapValidator(CollectionInputRule rule, Object input) {
		super(rule, input);
		mapCollectionRule = (MapCollectionRule) rule;
	}

	@Override
	protected void parse() throws ParseException {
		// assign the input as the map if it is one.
		if (this.input instanceof Map) {
			map = (Map<Object, Object>) this.input;
		}
	}

	protected Object getParsedObject() throws ParseException{
		return getMap();
	}

	public Map<Object, Object> getMap() throws ParseException {
		if (map == null) {
			parse();
		}
		return map;
	}

	@Override
	protected int computeCollectionSize() throws ParseException {
		return getMap().size();
	}

	@Override
	protected boolean iterateCollection() throws ValidationException, ParseException, RuleException {
		// Returns the result of the last entry checked, or false for an empty map. Iteration stops
		// early as soon as isValidMatch accepts a result.
		boolean isMatched = false;
		KeyValuePair entry;
		if (getCollectionSize() > 0) {
		for (Object key : getKeys()) {
				Object object = getObject(key);
				entry = new KeyValuePair(key, object);
			isMatched = validateObject(entry);
			if(isValidMatch(isMatched))
			{
				return isMatched;
			}
		}
		}
		return isMatched;
	}

	/**
	 * Reads the map field directly without calling parse, so getMap must already have run.
	 */
	protected Set<?> getKeys() {
		return this.map.keySet();
	}

	protected Object getObject(Object key) {
		return this.map.get(key);
	}
}
