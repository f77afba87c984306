/*
 * Pairs a key with a value, both arbitrary objects, and exposes them as the KEY and VALUE
 * components.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.KeyValuePairDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.HashMap;
import java.util.Map;

public class KeyValuePair implements KeyValuePairDefinition {


	private Map<Component, ParsedObject> parsedObject;
	private Object key;
	private Object value;

	public KeyValuePair(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		// The map is created on the first store and accepts any component kind.
		if (parsedObject == null) {
			parsedObject = new HashMap<>();
		}
		parsedObject.put(component, componentValue);
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof KEY_VALUE_PAIR_COMPONENT) {
			KEY_VALUE_PAIR_COMPONENT keyValuePairComponent = (KEY_VALUE_PAIR_COMPONENT) component;
			Object parsedObj = null;
			// Each read wraps the current field anew and ignores values stored in the map.
			// Components of any other kind return null.
			switch (keyValuePairComponent) {
			case KEY:
				parsedObj = key;
				break;
			case VALUE:
				parsedObj = value;
				break;
			default:
				break;
			}
			return new ParsedObject(parsedObj);
		}
		return null;
	}

	@Override
	public Object getKey() {
		return key;
	}

	@Override
	public Object getValue() {
		return value;
	}
}
