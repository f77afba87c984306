/*
 * Holds a latitude and longitude pair as a value type: the coordinate is its own value, equality
 * and hashing use both doubles, and it renders as colon-joined text or as a DataFormat record
 * tagged with the GPS_COORDINATE type. Parsed components for the two axes are built lazily from
 * the fields and cached in a map created on first use.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.GPSCoordinateDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.HashCodeUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.HashMap;
import java.util.Map;

public class GPSCoordinate implements GPSCoordinateDefinition {

	private Map<Component, ParsedObject> parsedComponents;

	/**
	 * The -1 defaults are always overwritten by the only constructor.
	 */
	private double latitude = -1d;

	private double longitude = -1d;

	public GPSCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public Object getValue() {
		return this;
	}

	@Override
	public void setParsedComponentValue(Component key, ParsedObject parsedComponent) {
		// Keys that are not coordinate components are ignored.
		if (key instanceof GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(key, parsedComponent);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component key) {
		if (key instanceof GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT) {
			final GPS_COORDINATE_COMPONENT coordComponents = (GPS_COORDINATE_COMPONENT) key;
			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(coordComponents);
			// On a cache miss the matching double is boxed, wrapped and cached, so LATITUDE on
			// (12.5, 77.0) yields a ParsedObject holding 12.5.
			if (parsedObject == null) {
				Object parsedVal = null;
				switch (coordComponents) {
				case LATITUDE:
					parsedVal = latitude;
					break;
				case LONGITUDE:
					parsedVal = longitude;
					break;
				}
				parsedObject = new ParsedObject(parsedVal);
				setParsedComponentValue(key, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}

	@Override
	public Object getValidatedComponentValue(Component key) {
		if (key instanceof GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT) {
			final GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT coordComponents = (GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT) key;
			switch (coordComponents) {
			case LATITUDE:
				return latitude;
			case LONGITUDE:
				return longitude;
			}
		}
		return null;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public int hashCode() {
		return HashCodeUtil.hash(latitude, longitude);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		GPSCoordinate other = (GPSCoordinate) obj;
		// Comparing bit patterns makes NaN equal to NaN and 0.0 differ from -0.0, the same rule
		// Double.equals follows.
		return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude);
	}

	@Override
	public String toString() {
		final StringBuilder geoCoordinateStrBuilder = new StringBuilder();
		// For example, (12.5, 77.0) gives "12.5:77.0".
		geoCoordinateStrBuilder.append(latitude).append(":").append(longitude);
		return geoCoordinateStrBuilder.toString();
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		// The record is named by the GPS_COORDINATE type name and holds a TYPE entry plus one
		// entry per axis, keyed by the component names.
		DataFormat dataFormat = formatter.newInstance(TypeDefinition.TYPE.GPS_COORDINATE.getName());
		dataFormat.put("TYPE", TypeDefinition.TYPE.GPS_COORDINATE.getName());
		dataFormat.put(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LATITUDE.getName(), getLatitude());
		dataFormat.put(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LONGITUDE.getName(), getLongitude());
		return dataFormat;
	}
}
