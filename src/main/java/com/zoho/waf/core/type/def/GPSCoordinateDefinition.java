/*
 * Describes a point as a string value with latitude and longitude components, read as doubles;
 * neither component is learned from traffic.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A point on the earth, in degrees.
 */
public interface GPSCoordinateDefinition extends StringDefinition {

	public enum GPS_COORDINATE_COMPONENT implements Component {

		LATITUDE	("LATITUDE", 1),
		LONGITUDE	("LONGITUDE", 2),
		;

		private String name;
		private int index;

		private GPS_COORDINATE_COMPONENT (String name, int index) {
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
			// Both coordinates return false, so neither is offered for learning.
			return false;
		}

		public String getName () {
			return name();
		}
	}

	/**
	 * Maps index 1 to LATITUDE and index 2 to LONGITUDE.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(GPS_COORDINATE_COMPONENT.values()).collect(Collectors.toMap(GPS_COORDINATE_COMPONENT::getIndex, Function.identity()));

	public default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	public default TYPE getType() {
		return TypeDefinition.TYPE.GPS_COORDINATE;
	}

	public double getLatitude();

	public double getLongitude();
}
