/*
 * Describes a geo-IP value as a string-based type whose five components (country, region, city,
 * coordinate, country code) carry fixed indices 1 to 5 and are never allowed for learning.
 * COMPONENTS is built once from the enum, keyed by index, and getComponents returns that shared
 * map. Implementers supply the country, region, city and coordinate accessors.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.GPSCoordinate;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface GeoIPDefinition extends StringDefinition {

	public enum GEO_IP_COMPONENT implements Component {

		COUNTRY	("COUNTRY", 1),
		REGION ("REGION", 2),
		CITY	("CITY", 3),
		COORDINATE ("COORDINATE", 4),
		COUNTRY_CODE("COUNTRY_CODE", 5)
		;

		/**
		 * Holds the same text as the constant's name, so getValue and getName return equal strings
		 * for every constant.
		 */
		private String name;
		private int index;

		private GEO_IP_COMPONENT (String name, int index) {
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
			return false;
		}

		public String getName () {
			return name();
		}

	}

	/**
	 * Collectors.toMap throws IllegalStateException on a repeated key, so a new constant needs an
	 * index no other constant uses, or interface initialization fails.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(GEO_IP_COMPONENT.values()).collect(Collectors.toMap(GEO_IP_COMPONENT::getIndex, Function.identity()));

    default Map<Integer,Component> getComponents() {
    	return COMPONENTS;
    }

    public String getCountry();

    public String getRegion();

    public String getCity();

    public GPSCoordinate getCoordinate();

}
