/*
 * Null-tolerant string helpers: case conversion that ignores the default locale, splitting into
 * trimmed non-empty parts, and joining values into one string.
 */
package com.zoho.waf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class StringUtil
{
	private StringUtil()
	{
	}

	public static String toUpperCase(String value)
	{
		// A fixed English locale keeps case mapping the same on every machine, for example under a
		// Turkish default where "i" maps differently.
		return value == null ? null : value.toUpperCase(Locale.ENGLISH);
	}

	public static String toLowerCase(String value)
	{
		return value == null ? null : value.toLowerCase(Locale.ENGLISH);
	}

	/** Splits on the delimiter, trims each part and leaves out empty parts. */
	public static List<String> splitToList(String delimiter, String input)
	{
		List<String> list = new ArrayList<>();
		if(input != null)
		{
			// The delimiter is matched as a whole string. splitToList(",", " a , ,b") gives " a ",
			// " " and "b", which become ["a", "b"]; null input gives an empty list.
			for(String part : StringUtils.splitByWholeSeparator(input, delimiter))
			{
				part = part.trim();
				if(!part.isEmpty())
				{
					list.add(part);
				}
			}
		}
		return list;
	}

	public static List<String> splitToList(char delimiter, String input)
	{
		return splitToList(String.valueOf(delimiter), input);
	}

	public static boolean isBlank(String value)
	{
		return StringUtils.isBlank(value);
	}

	public static String combineStrings(String separator, Collection<?> parts)
	{
		// Null elements become "null", and a null collection returns null instead of an empty
		// string.
		return parts == null ? null : parts.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	public static String combineStrings(String separator, Object... parts)
	{
		// parts is null only when a null array is passed explicitly.
		return parts == null ? null : combineStrings(separator, Arrays.asList(parts));
	}
}
