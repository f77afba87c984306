/*
 * Root contract for every typed value checked by the firewall. TYPE lists each supported kind by a
 * lowercase name and, for structured kinds, the binary name of the enum that lists its components.
 * Implementers report their type, properties and index-keyed components, and store and read a
 * parsed value for each component. The validated-value, property and data-format hooks default to
 * doing nothing or returning null.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Map;

public interface TypeDefinition {

	/**
	 * Each getName value is the constant name in lowercase, except BIGINT, whose name is
	 * "biginteger".
	 */
	public enum TYPE {

		COLLECTION			("collection"),
		MAP					("map"),
		ARRAY				("array"),
		JSONOBJECT			("jsonobject"),
		JSONARRAY			("jsonarray"),
		PROPERTIES			("properties"),
		RULESET				("ruleset"),
		KEY_VALUE_PAIR_SET	("key_value_pair_set"),
		INDEX_VALUE_PAIR_SET("index_value_pair_set"),
		RULE_COMPONENT_SET	("rule_component_set"),
		BLOB				("blob"),
		STRING 				("string"),
		CHAR 				("char"),
		BOOLEAN 			("boolean"),
		SHORT				("short"),
		INT					("int"),
		LONG 				("long"),
		FLOAT 				("float"),
		DOUBLE 				("double"),
		BIGINT 				("biginteger"),
		IP 					("ip"),
		/**
		 * The second argument uses the Outer$Inner binary form of a nested class name, which is
		 * the form Class.forName accepts for nested types.
		 */
		INDEX_VALUE_PAIR 	("index_value_pair", "com.zoho.waf.core.type.def.IndexValuePairDefinition$INDEX_VALUE_PAIR_COMPONENT"),
		KEY_VALUE_PAIR		("key_value_pair", "com.zoho.waf.core.type.def.KeyValuePairDefinition$KEY_VALUE_PAIR_COMPONENT"),
		HTTP_REQUEST		("http_request", "com.zoho.waf.core.type.def.HttpRequestDefinition$HTTP_REQUEST_COMPONENT"),
		HTTP_RESPONSE		("http_response", "com.zoho.waf.core.type.def.HttpResponseDefinition$HTTP_RESPONSE_COMPONENT"),
		DOMAIN				("domain", "com.zoho.waf.core.type.def.DomainDefinition$DOMAIN_COMPONENT"),
		COUNTER				("counter"),
		PHISHING			("phishing"),
		FORM_DATA			("form_data", "com.zoho.waf.core.type.def.FormDataDefinition$FORM_DATA_COMPONENT"),
		FILE				("file", "com.zoho.waf.core.type.def.FileDefinition$FILE_COMPONENT"),
		UPLOADED_FILE		("uploaded_file", "com.zoho.waf.core.type.def.UploadedFileDefinition$UPLOADED_FILE_COMPONENT"),
		DISK_FILE			("disk_file", "com.zoho.waf.core.type.def.DiskFileDefinition$DISK_FILE_COMPONENT"),
		GEO_IP				("geo_ip", "com.zoho.waf.core.type.def.GeoIPDefinition$GEO_IP_COMPONENT"),
		USERAGENT			("useragent", "com.zoho.waf.core.type.def.UseragentDefinition$USERAGENT_COMPONENT"),
		GPS_COORDINATE		("gps_coordinate", "com.zoho.waf.core.type.def.GPSCoordinateDefinition$GPS_COORDINATE_COMPONENT"),
		URL					("url", "com.zoho.waf.core.type.def.UrlDefinition$URL_COMPONENTS"),
		CSV					("csv"),
		ZLOGS_BASE			("zlogs_base"),
		/**
		 * The only component class here outside the core.type.def package.
		 */
		ZLOGS_ACCESS		("zlogs_access", "com.zoho.waf.server.core.type.def.ZLogsAccessDefinition$ZLOGS_ACCESS_COMPONENT"),
		ZLOGS_SQUIDPROXY	("zlogs_squidproxy"),
		ZLOGS_FORTITRAFFIC	("zlogs_fortitraffic"),
		ZLOGS_DNSQUERY		("zlogs_dnsquery"),
		API					("api"),
		HTTP_API			("http_api"),
		HTTP_API_COMPONENT	("http_api_component"),
		RULE				("rule"),
		VALUE_RULE			("value_rule"),
		IP_RULE				("ip_rule"),
		KEY_VALUE_PAIR_RULE	("key_value_pair_rule"),
		RULE_SET			("rule_set"),
		AUTHENTICATION		("authentication"),
		AUTHORIZATION		("authorization"),
		CSRF_PROTECTION		("csrf_protection"),
		;

		private String name;
		/**
		 * Stays null for types built with the one-argument constructor, so getComponentClassName
		 * returns null for them.
		 */
		private String componentClassName = null;

		private TYPE (String name) {
			this.name = name;
		}

		private TYPE (String name, String componentClass) {
			this.name = name;
			this.componentClassName = componentClass;
		}

		public String getName () {
			return this.name;
		}
		public String getComponentClassName() {
			return this.componentClassName;
		}
	}

	public TYPE getType ();

	public Map<String, Property> getProperties ();

	public Map<Integer, Component> getComponents ();

	/**
	 * Parsed and validated values are stored per component. Only the parsed pair must be
	 * implemented; the validated pair has no-op and null defaults.
	 */
	void setParsedComponentValue(Component component, ParsedObject parsedObj);
	public ParsedObject getParsedComponentValue(Component component);

	public default void setValidatedComponentValue(Component component, Object validatedValue) {}
	/**
	 * Returns null by default; HttpResponseDefinition falls back to this when a component is
	 * unmatched or its body cannot be read.
	 */
	public default Object getValidatedComponentValue(Component component) {return null;}

	/**
	 * Null signals that a type has no value for the property; IPDefinition overrides this for its
	 * IP properties.
	 */
	public default Object getProperty(Property property) {
		return null;
	}

	/**
	 * Null unless a type can render itself through the given format factory.
	 */
	public default DataFormat getData (FormatFactory factory) {
		return null;
	}
}
