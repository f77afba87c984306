/*
 * Base behaviour for string-like types, which every other definition in this package extends. It
 * supplies defaults: no properties, an empty component map, the STRING type, a size of -1 and null
 * for properties and custom components. It also offers listToMap to merge component arrays into
 * one index-keyed map.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.ReferenceFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface StringDefinition extends TypeDefinition {

	/**
	 * The map from Collections.emptyMap is immutable, so subtypes that expose it cannot add
	 * properties through it.
	 */
	static final Map<String, Property> PROPERTIES = Collections.emptyMap();
	@Override
	public default Map<String, Property> getProperties() {
		return PROPERTIES;
	}

	/**
	 * One HashMap shared by every implementer that keeps the default getComponents, so an entry
	 * put into it is seen by all of them.
	 */
	public static final Map<Integer, Component> COMPS = new HashMap<>();

	@Override
	public default Map<Integer, Component> getComponents() {
		return COMPS;
	}

	public enum STRING_REFERENCE_FORMAT implements ReferenceFormat {
		STRING, LIST, REGEX, BOOLEAN, TEMPLATE;


		@Override
		public String getFormat() {
			return name();
		}
	}

	@Override
	public default TypeDefinition.TYPE getType () {
		return TypeDefinition.TYPE.STRING;
	}

	public Object getValue();

	public default long getSize() {
		// -1 is returned unless an implementer reports a real size.
		return -1;
	}

	@Override
	public default Object getProperty(Property property) {
		return null;
	}

	public default Object getCustomComponent(String name) {
		return null;
	}

	/**
	 * Later arrays overwrite earlier entries that share an index: merging [A(0), B(1)] with [C(1)]
	 * gives {0: A, 1: C}. With no arguments, the result is an empty mutable map.
	 */
	public static Map<Integer, Component> listToMap(Component[]... componentsArray) {
		Map<Integer, Component> componentsMap = new HashMap<>();
		for (Component[] components : componentsArray) {
			for (Component component : components) {
				componentsMap.put(component.getIndex(), component);
			}
		}

		return componentsMap;
	}
}
