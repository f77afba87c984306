/*
 * Describes a value addressed by a numeric position, exposing two components: INDEX, which cannot
 * be learned, and VALUE, which can. Component indices come from the ordinal and values from the
 * lowercase constant name, and the shared COMPONENTS map is returned by getComponents.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.util.StringUtil;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface IndexValuePairDefinition extends StringDefinition {

	enum INDEX_VALUE_PAIR_COMPONENT implements Component {
		INDEX(false), VALUE(true)
		;

		private boolean isLearnAllowed = false;

		private INDEX_VALUE_PAIR_COMPONENT(boolean isLearnAllowed) {
			this.isLearnAllowed = isLearnAllowed;
		}

		public String getValue() {
			// Lowercases the constant name, giving "index" and "value".
			return StringUtil.toLowerCase(name());
		}

		public int getIndex() {
			// The ordinal gives INDEX 0 and VALUE 1, so reordering the constants swaps their map
			// keys.
			return ordinal();
		}

		public boolean isAllowedForLearn() {
			return isLearnAllowed;
		}

		public String getName() {
			return name();
		}
	}

	public static final Map<Integer, Component> COMPONENTS = Stream.of(INDEX_VALUE_PAIR_COMPONENT.values())
			.collect(Collectors.toMap(INDEX_VALUE_PAIR_COMPONENT::getIndex, Function.identity()));

	public int getIndex();

	public Object getValue();

	public default Map<Integer,Component> getComponents() {
		return COMPONENTS;
	}
}
