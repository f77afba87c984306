/*
 * Extends the file type for files the application touches on disk, adding a directory component, a
 * kind of access (read, create or update) and a matching boolean property for each access kind.
 * Its component and property maps merge the file type's entries with its own. A rule therefore
 * sees FILE_NAME and DIRECTORY and all four properties under one type, DISK_FILE.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A file on the server's disk that the application reads, creates or updates.
 */
public interface DiskFileDefinition extends FileDefinition {

	public enum ACCESS_TYPE {
		READ, CREATE, UPDATE
	}

	public enum DISK_FILE_COMPONENT implements Component {

		DIRECTORY	("DIRECTORY", 1),
		;

		private String name;
		private int index;

		private DISK_FILE_COMPONENT (String name, int index) {
			this.name = name;
			// Indexes continue after the file components: with one FILE_COMPONENT constant,
			// DIRECTORY gets 1 + 1 = 2, so it cannot share index 1 with FILE_NAME.
			this.index = FileDefinition.FILE_COMPONENT.values().length + index;
		}

		public String getValue () {
			return name;
		}

		public int getIndex () {
			return index;
		}

		/**
		 * The directory is not offered for learning from traffic.
		 */
		public boolean isAllowedForLearn() {
			return false;
		}

		public String getName () {
			return name();
		}
	}

	public enum DISK_FILE_PROPERTY implements Property {
		READ ("READ", TypeDefinition.TYPE.BOOLEAN),
		CREATE ("CREATE", TypeDefinition.TYPE.BOOLEAN),
		UPDATE ("UPDATE", TypeDefinition.TYPE.BOOLEAN),
		;

		private String name;
		private TypeDefinition.TYPE type;

		DISK_FILE_PROPERTY (String name, TypeDefinition.TYPE type) {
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

	/**
	 * Collectors.toMap throws on a repeated key, so the index offset above is what lets the two
	 * component sets merge into one map.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.concat(Stream.of(FileDefinition.FILE_COMPONENT.values()), Stream.of(DISK_FILE_COMPONENT.values())).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	static final Map<String, Property> PROPERTIES = Stream.concat(Stream.of(FileDefinition.FILE_PROPERTY.values()), Stream.of(DISK_FILE_PROPERTY.values())).collect(Collectors.toMap(Property::getName, Function.identity()));

	public default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	public default Map<String, Property> getProperties() {
		return PROPERTIES;
	}

	public default TYPE getType() {
		return TypeDefinition.TYPE.DISK_FILE;
	}

	public ACCESS_TYPE getAccessType();

	public String getDirectory();

	public Object getContent();
}
