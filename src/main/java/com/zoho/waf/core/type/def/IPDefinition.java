/*
 * Describes an IP address as a string-based type with seven boolean properties. getProperty turns
 * a property constant into a call to the matching isX method. Implementers supply only isInternal,
 * isBot, isTor, isMalicious and isProxy, and the type reported is IP.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Property;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface IPDefinition extends StringDefinition {

	public enum IP_PROPERTY implements Property {
		MALICIOUS ("MALICIOUS"),
		TOR ("TOR"),
		PROXY ("PROXY"),
		ANONYMOUS ("ANONYMOUS"),
		INTERNAL ("INTERNAL"),
		TRUSTED ("TRUSTED"),
		BOT ("BOT"),
		;

		private String name;
		private TypeDefinition.TYPE type;

		IP_PROPERTY (String name) {
			this.name = name;
			// Every property is boolean, so getProperty results can be treated as Boolean values.
			this.type = TypeDefinition.TYPE.BOOLEAN;
		}

		public String getName () {
			return this.name;
		}

		public TypeDefinition.TYPE getPropertyType() {
			return this.type;
		}

	}

	/**
	 * Keyed by the upper-case property name, for example "TOR", so lookups by string must use that
	 * exact text.
	 */
	static final Map<String, Property> PROPERTIES = Stream.of(IP_PROPERTY.values()).collect(Collectors.toMap(IP_PROPERTY::getName, Function.identity()));

	public default Map<String, Property> getProperties() {
		return PROPERTIES;
	}

	public boolean isInternal();

	public boolean isBot();

	public boolean isTor();

	public boolean isMalicious();

	public boolean isProxy();


	/**
	 * ANONYMOUS is derived rather than stored: a proxy that is not Tor gives true || false, which
	 * is true. TRUSTED has no case, so it falls to the default branch, and the StringDefinition
	 * default returns null for it, as it does for any property not in IP_PROPERTY.
	 */
	public default Object getProperty(Property property) {

		if (property instanceof IP_PROPERTY) {

			IP_PROPERTY ipProperty = (IP_PROPERTY) property ;

			switch (ipProperty) {
			case MALICIOUS:
				return isMalicious();
			case TOR:
				return isTor();
			case PROXY:
				return isProxy();
			case ANONYMOUS:
				return isProxy() || isTor();
			case INTERNAL:
				return isInternal();
			case BOT:
				return isBot();
			default:
				break;
			}

		}
		return StringDefinition.super.getProperty(property);
	}

	public default TYPE getType() {
		return TypeDefinition.TYPE.IP;
	}
}
