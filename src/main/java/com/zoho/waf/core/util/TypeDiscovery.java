package com.zoho.waf.core.util;

import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.json.JSONFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides the type of an given object.
 */

public class TypeDiscovery {

	private static final Logger LOGGER = Logger.getLogger(TypeDiscovery.class.getName());

	private static final Pattern DOUBLE_PATTERN = Pattern.compile("[\\-\\+]?[0-9]+(\\.[0-9]+)?");// 12,-12,+12,+12.00,0,-12.00

	private static final Pattern LONG_PATTERN = Pattern.compile("[\\-\\+]?[0-9]+");// 123,+123,-123

	private static final Pattern SPACE_PATTERN = Pattern.compile("[\\s]+");

	private static final Pattern BOOLEAN_PATTERN = Pattern.compile("true|false");

	private static final String EMPTY_PATTERN = "";

	/**
	 * Gets the type of the given Object
	 *
	 * @param value The value
	 * @return TYPE The type of the given Object
	 */
	public static TYPE getType(Object value) {

		// retrieve the object that matches the corresponding type and convert it to
		// type
		Object object = getTypeObject(value);
		return objectToType(object);
	}

	/**
	 * This method tries to cast the given String Value to numeric/boolean type
	 * 
	 * @param value The Object for which the corresponding type is returned
	 * @return The typeObject(Long,Integer,Short,Float,Double,Boolean,IP,JSON)
	 *         corresponding to the given object else returns the given value
	 *         itself
	 */
	public static Object getTypeObject(Object value) {
		if (value instanceof String) {
			String valueAsString = value.toString();
			if ("".equals(valueAsString)) {
				return valueAsString;
			}

			// An all-whitespace string is kept untouched here, before the trim, so it is not
			// reduced to "".
			if (checkPattern(SPACE_PATTERN, valueAsString)) {
				return valueAsString;
			}

			// Surrounding spaces are ignored for detection: " 12 " gives Short 12.
			valueAsString = valueAsString.trim();

			// LONG_PATTERN must be tried before DOUBLE_PATTERN, because DOUBLE_PATTERN also
			// matches plain integers.
			if (checkPattern(LONG_PATTERN, valueAsString)) {

				// Digits beyond the long range throw here, and the value stays a String; it is
				// never retried as a double.
				try {
					long longValue = Long.parseLong(valueAsString);
					// The value is narrowed to the smallest type that fits: "100" gives Short,
					// "40000" gives Integer, and "214748364700" gives Long.
					return getNumericTypeObject(longValue);
				} catch (NumberFormatException e) {
					// not parsable, the given value is returned as it is
				}

			} else if (checkPattern(DOUBLE_PATTERN, valueAsString)) {
				try {
					double doubleValue = Double.parseDouble(valueAsString);
					// Every value below Float.MAX_VALUE, including all negatives, becomes a Float
					// and keeps only about 7 significant digits. Only numbers of 39 or more digits
					// stay Double, since the pattern allows no exponent.
					if (doubleValue < Float.MAX_VALUE) {
						return (float) doubleValue;
					} else {
						return doubleValue;
					}
				} catch (NumberFormatException e) {
					// not parsable, the given value is returned as it is
				}

			} else if (checkPattern(BOOLEAN_PATTERN, valueAsString)) {
				// Only lowercase "true" and "false" match; "TRUE" is not a Boolean here.
				return Boolean.parseBoolean(valueAsString);
			} else if (WAFCommonUtil.isValidInet4Address(valueAsString)) {
				return new IP(valueAsString);
			} else {

				valueAsString = valueAsString.trim();
				if (WAFCommonUtil.isJSONObjectFormat(valueAsString)) {
					try {

						return JSONFactory.library().desJSONObject(valueAsString);
					} catch (IOException e) {
						// not parsable, the given value is returned as it is
					}
				} else if (WAFCommonUtil.isJSONArrayFormat(valueAsString)) {
					try {

						return JSONFactory.library().desJSONArray(valueAsString);
					} catch (IOException e) {
						// not parsable, the given value is returned as it is
					}
				}

			}
		} else if (value instanceof Long) {
			return getNumericTypeObject((long) value);
		} else if (value instanceof Integer) {
			return getNumericTypeObject((int) value);
		}

		// Non-String types other than Long and Integer, and any String that was not converted, are
		// returned as the original value, not trimmed.
		return value;
	}

	/**
	 * convert Java Object to the corresponding TYPE
	 * 
	 * @param value The value
	 * @return The TYPE corresponding to the object
	 */

	public static TYPE objectToType(Object value) {

		// Unrecognised values, including null, default to STRING.
		TYPE type = TYPE.STRING;

		// Checked first so that any TypeDefinition reports its own type.
		if (value instanceof TypeDefinition) {
			type = ((TypeDefinition) value).getType();
		} else if (value instanceof String) {
			type = TYPE.STRING;
		} else if (value instanceof Collection<?>) {
			type = TYPE.COLLECTION;
		} else if (value instanceof Map<?, ?>) {
			type = TYPE.MAP;
		} else if (value instanceof String[]) {
			type = TYPE.ARRAY;
		} else if (value instanceof JSONObject) {
			type = TYPE.JSONOBJECT;
		} else if (value instanceof JSONArray) {
			type = TYPE.JSONARRAY;
		} else if (value instanceof Short) {
			type = TYPE.SHORT;
		} else if (value instanceof Integer) {
			type = TYPE.INT;
		} else if (value instanceof Long) {
			type = TYPE.LONG;
		} else if (value instanceof Float) {
			type = TYPE.FLOAT;
		} else if (value instanceof Double) {
			type = TYPE.DOUBLE;
		} else if (value instanceof Boolean) {
			type = TYPE.BOOLEAN;
		} else if (value instanceof IP) {
			type = TYPE.IP;
		}

		return type;
	}

	/**
	 * This method returns the object of long, int or short type for given long
	 * Object
	 * 
	 * @param longValue The value to be converted to numeric type object
	 * @return The numeric type Object for the given long object
	 */
	public static Object getNumericTypeObject(long longValue) {
		if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
			return getNumericTypeObject((int) longValue);
		} else {
			return longValue;
		}
	}

	/**
	 * This method returns the split numeric object corresponding to the given int
	 * value to the stored rule value type
	 * 
	 * @param integerValue The value to be converted to numeric type object
	 * @return The numeric type object returned as corresponding class Type of the
	 *         given numeric value
	 */
	public static Number getNumericTypeObject(int integerValue) {
		if (integerValue >= Short.MIN_VALUE && integerValue <= Short.MAX_VALUE) {
			return (short) integerValue;
		} else {
			return integerValue;
		}
	}

	/**
	 * This method validates the given String value with the given regex pattern
	 * 
	 * @param pattern The regex pattern
	 * @param input   The input
	 * @return Whether the input matches the pattern or not
	 */
	private static boolean checkPattern(Pattern pattern, String input) {
		// matches() requires the whole string to match, not just a prefix.
		return pattern.matcher(input).matches();
	}

	/**
	 * This is used for testing pupose
	 * 
	 * @param args The arguments
	 */
	public static void main(String[] args) {
		String input = "214748364700";
	}

}
