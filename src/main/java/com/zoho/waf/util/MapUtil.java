package com.zoho.waf.util;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class MapUtil
{
	private static final String NAME = "NAME";
	private static final String VALUE = "VALUE";

	private MapUtil()
	{
	}

	/** Appends the value to the values of the key. */
	public static void addToMap(Map<String, String[]> map, String key, String value)
	{
		String[] values = map.get(key);
		if(values == null)
		{
			map.put(key, new String[] { value });
		}
		else
		{
			// The array grows by one per value, keeping the values in the order they were added.
			String[] newValues = Arrays.copyOf(values, values.length + 1);
			newValues[values.length] = value;
			map.put(key, newValues);
		}
	}

	/** One DataFormat per value, with its NAME and VALUE; a name with several values comes once for each. */
	public static Collection<DataFormat> getMapAsDataFormatCollection(Map<String, String[]> map)
	{
		// The capacity is the key count; a key with several values yields more formats than that.
		Collection<DataFormat> formats = new ArrayList<>(map.size());
		for(Map.Entry<String, String[]> entry : map.entrySet())
		{
			for(String value : entry.getValue())
			{
				DataFormat format = FormatFactory.JSON.newInstance();
				format.put(NAME, entry.getKey());
				format.put(VALUE, value);
				formats.add(format);
			}
		}
		return formats;
	}

	public static boolean isNotEmpty(Map<?, ?> map)
	{
		return map != null && !map.isEmpty();
	}

	public static boolean isNotEmpty(StringOrPatternKeyMap<?, ?> map)
	{
		return map != null && !map.isEmpty();
	}

	public static Map<String, String[]> valueListToArray(Map<String, List<String>> map)
	{
		Map<String, String[]> arrayMap = new LinkedHashMap<>();
		// Insertion order is kept.
		map.forEach((key, values) -> arrayMap.put(key, values.toArray(new String[0])));
		return arrayMap;
	}

	/** The value of the key, else of the first key that equals it ignoring case, or null. */
	public static <V> V getIgnoreCase(Map<String, V> map, String key)
	{
		V value = map.get(key);
		// The exact key is tried first. A missing key, or one mapped to null, falls back to a scan
		// in the map's iteration order.
		if(value == null && key != null)
		{
			for(Map.Entry<String, V> entry : map.entrySet())
			{
				if(key.equalsIgnoreCase(entry.getKey()))
				{
					return entry.getValue();
				}
			}
		}
		return value;
	}

	/** The first key mapped to the value, or null. */
	public static <K, V> K getKeyByValue(Map<K, V> map, V value)
	{
		// A linear scan; with a LinkedHashMap, the earliest inserted matching key wins.
		for(Map.Entry<K, V> entry : map.entrySet())
		{
			if(Objects.equals(entry.getValue(), value))
			{
				return entry.getKey();
			}
		}
		return null;
	}
}
