/*
 * Describes a domain value as three labels and three boolean flags, and maps each to the component
 * or property object that rules ask for. getParsedComponentValue wraps the matching label getter.
 * getProperty answers the flags and hands any other property to the string type, so string-level
 * properties keep working on domains. Implementations supply only the getters.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A domain name with its labels: top-level (TLD), second-level (SLD) and the rest (LLD).
 */
public interface DomainDefinition extends StringDefinition {

	public enum DOMAIN_COMPONENT implements Component {

		TLD	("TLD", 1),
		SLD	("SLD", 2),
		LLD	("LLD", 3),
		;

		private String name;
		private int index;

		private DOMAIN_COMPONENT (String name, int index) {
			this.name = name;
			// Indexes 1 to 3 are the keys of COMPONENTS, so each label needs a distinct index.
			this.index = index;
		}

		public String getValue () {
			return name;
		}

		public int getIndex () {
			return index;
		}

		public boolean isAllowedForLearn() {
			return true;
		}

		public String getName () {
			return name();
		}
	}

	public enum DOMAIN_PROPERTY implements Property {
		INTERNAL ("INTERNAL", TypeDefinition.TYPE.BOOLEAN),
		MALICIOUS ("MALICIOUS", TypeDefinition.TYPE.BOOLEAN),
		TRUSTED ("TRUSTED", TypeDefinition.TYPE.BOOLEAN),
		;

		private String name;
		private TypeDefinition.TYPE type;

		DOMAIN_PROPERTY (String name, TypeDefinition.TYPE type) {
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

	static final Map<Integer, Component> COMPONENTS = Stream.of(DOMAIN_COMPONENT.values()).collect(Collectors.toMap(DOMAIN_COMPONENT::getIndex, Function.identity()));

	/**
	 * Keyed by the property name, so a rule that names "TRUSTED" finds the TRUSTED constant.
	 */
	static final Map<String, Property> PROPERTIES = Stream.of(DOMAIN_PROPERTY.values()).collect(Collectors.toMap(DOMAIN_PROPERTY::getName, Function.identity()));

	public default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	public default Map<String, Property> getProperties() {
		return PROPERTIES;
	}

	public default TYPE getType() {
		return TypeDefinition.TYPE.DOMAIN;
	}

	public String getTLD();

	public String getSLD();

	public String getLLD();

	public boolean isInternal();

	public boolean isMalicious();

	public boolean isTrusted();

	public default ParsedObject getParsedComponentValue(Component component) {
		// A component of another type, or a null one, gives null; each label is passed exactly as
		// its getter returns it.
		if (component instanceof DOMAIN_COMPONENT) {
			switch ((DOMAIN_COMPONENT) component) {
			case TLD:
				return new ParsedObject(getTLD());
			case SLD:
				return new ParsedObject(getSLD());
			case LLD:
				return new ParsedObject(getLLD());
			default:
				break;
			}
		}
		return null;
	}

	public default Object getProperty(Property property) {
		if (property instanceof DOMAIN_PROPERTY) {
			switch ((DOMAIN_PROPERTY) property) {
			case INTERNAL:
				return isInternal();
			case MALICIOUS:
				return isMalicious();
			case TRUSTED:
				return isTrusted();
			default:
				break;
			}
		}
		// Any property that is not a domain flag, including null, goes to StringDefinition's own
		// lookup.
		return StringDefinition.super.getProperty(property);
	}
}
