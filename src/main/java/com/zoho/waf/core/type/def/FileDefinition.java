/*
 * Defines the file type used by rules: one learnable component, the file name at index 1, and one
 * boolean property, MALICIOUS, each collected into a lookup map. Implementations supply the name
 * and its extension. Other file types build on these entries, so their component indexes start
 * after this enum's count.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A file, by its name.
 */
public interface FileDefinition extends TypeDefinition {

	public enum FILE_COMPONENT implements Component {

		FILE_NAME	("FILE_NAME", 1),
		;

		private String name;
		private int index;

		/**
		 * The index is taken as given here; DiskFileDefinition shifts its own components by the
		 * number of FILE_COMPONENT constants.
		 */
		private FILE_COMPONENT (String name, int index) {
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
			// The file name may be learned from traffic.
			return true;
		}

		public String getName () {
			return name();
		}
	}

	public enum FILE_PROPERTY implements Property {
		MALICIOUS ("MALICIOUS", TypeDefinition.TYPE.BOOLEAN),
		;

		private String name;
		private TypeDefinition.TYPE type;

		FILE_PROPERTY (String name, TypeDefinition.TYPE type) {
			this.name = name;
			this.type = type;
		}

		public String getName () {
			return this.name;
		}

		public TypeDefinition.TYPE getPropertyType() {
			return this.type;
		}
	}

	static final Map<Integer, Component> COMPONENTS = Stream.of(FILE_COMPONENT.values()).collect(Collectors.toMap(FILE_COMPONENT::getIndex, Function.identity()));

	/**
	 * Keyed by property name, so "MALICIOUS" finds the MALICIOUS constant.
	 */
	static final Map<String, Property> PROPERTIES = Stream.of(FILE_PROPERTY.values()).collect(Collectors.toMap(FILE_PROPERTY::getName, Function.identity()));

	public default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	public default Map<String, Property> getProperties() {
		return PROPERTIES;
	}

	public default TYPE getType() {
		return TypeDefinition.TYPE.FILE;
	}

	public String getFileName();

	/** The extension of the file name, without the dot; empty when it has none */
	public String getFileExtension();
}
