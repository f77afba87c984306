/*
 * Describes a URL as a string value split into six learnable components, scheme through fragment,
 * and returns each as a parsed object for rule matching. The domain comes back as a Domain object
 * and the query string as a map from each key to all its values. Rules on those components
 * therefore see structured values rather than text.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Domain;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A URL split into its parts.
 */
public interface UrlDefinition extends StringDefinition {

	public enum URL_COMPONENTS implements Component {

		SCHEME	("SCHEME", 1),
		DOMAIN	("DOMAIN", 2),
		PORT	("PORT", 3),
		PATH	("PATH", 4),
		QUERY_STRING	("QUERY_STRING", 5),
		FRAGMENT	("FRAGMENT", 6),
		;

		private String name;
		private int index;

		private URL_COMPONENTS (String name, int index) {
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
			return true;
		}

		public String getName () {
			return name();
		}
	}

	static final Map<Integer, Component> COMPONENTS = Stream.of(URL_COMPONENTS.values()).collect(Collectors.toMap(URL_COMPONENTS::getIndex, Function.identity()));

	public default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	public default TYPE getType() {
		return TypeDefinition.TYPE.URL;
	}

	public String getScheme();

	public Domain getDomain();

	public int getPort();

	public String getPath();

	/**
	 * Each key maps to an array because a query string may repeat a key; getQueryString(key) gives
	 * that array for one key.
	 */
	public Map<String, String[]> getQueryString();

	public String[] getQueryString(String key);

	public String getFragment();

	public boolean isInternal();

	public boolean isMalicious();

	public boolean isTrusted();

	public default ParsedObject getParsedComponentValue(Component component) {
		// A component of another type, or a null one, gives null; PORT is wrapped as an int.
		if (component instanceof URL_COMPONENTS) {
			switch ((URL_COMPONENTS) component) {
			case SCHEME:
				return new ParsedObject(getScheme());
			case DOMAIN:
				return new ParsedObject(getDomain());
			case PORT:
				return new ParsedObject(getPort());
			case PATH:
				return new ParsedObject(getPath());
			case QUERY_STRING:
				return new ParsedObject(getQueryString());
			case FRAGMENT:
				return new ParsedObject(getFragment());
			default:
				break;
			}
		}
		return null;
	}
}
