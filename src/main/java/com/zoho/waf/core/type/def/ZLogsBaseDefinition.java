/*
 * Describes a log entry as a string value with two components, its log type and its custom fields,
 * neither of which is learned from traffic.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A log entry of Zoho Logs: its log type and its custom fields.
 */
public interface ZLogsBaseDefinition extends StringDefinition {

	public enum ZLOGS_BASE_COMPONENT implements Component {

		LOG_TYPE	("LOG_TYPE", 1),
		CUSTOM	("CUSTOM", 2),
		;

		private String name;
		private int index;

		private ZLOGS_BASE_COMPONENT (String name, int index) {
			this.name = name;
			this.index = index;
		}

		public String getValue () {
			return name;
		}

		public int getIndex () {
			return index;
		}

		public boolean isAllowedForLearn() {
			// Both components return false, so learning never offers them.
			return false;
		}

		public String getName () {
			return name();
		}
	}

	static final Map<Integer, Component> COMPONENTS = Stream.of(ZLOGS_BASE_COMPONENT.values()).collect(Collectors.toMap(ZLOGS_BASE_COMPONENT::getIndex, Function.identity()));

	public default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	public default TYPE getType() {
		return TypeDefinition.TYPE.ZLOGS_BASE;
	}

	public String getLogType();

	/**
	 * The custom fields come as a map from field name to text value.
	 */
	public Map<String, String> getCustomeFields();
}
