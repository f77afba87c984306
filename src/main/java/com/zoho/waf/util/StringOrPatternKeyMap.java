package com.zoho.waf.util;

import com.zoho.waf.util.wrapper.TimedPatternMatcherFactory;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A map from names to values in which a name may also stand for a regex. {@link #get(Object)} looks the key up
 * among the names first, then tries the patterns in the order they were put.
 */
public class StringOrPatternKeyMap<K, V> extends AbstractMap<K, V>
{
	/** Every value under its name, whether the name is a pattern or not */
	private final Map<K, V> map = new LinkedHashMap<>();
	/** The names that stand for a pattern, with their compiled pattern */
	private final Map<K, Pattern> patternMapping = new LinkedHashMap<>();

	public V put(K key, V value)
	{
		return put(key, (Pattern) null, value);
	}

	public V put(K key, Pattern pattern, V value)
	{
		if(pattern != null)
		{
			patternMapping.put(key, pattern);
		}
		return map.put(key, value);
	}

	/** Puts the value under the key, which is compiled into a pattern when isPattern is true. */
	public V put(K key, V value, boolean isPattern)
	{
		return put(key, isPattern ? Pattern.compile(String.valueOf(key)) : null, value);
	}

	public V get(Object key)
	{
		V value = map.get(key);
		if(value != null || key == null)
		{
			return value;
		}
		String input = key.toString();
		for(Map.Entry<K, Pattern> entry : patternMapping.entrySet())
		{
			if(TimedPatternMatcherFactory.matcher(entry.getValue(), input).matches())
			{
				return map.get(entry.getKey());
			}
		}
		return null;
	}

	public V remove(Object key)
	{
		patternMapping.remove(key);
		return map.remove(key);
	}

	public boolean isEmpty()
	{
		return map.isEmpty();
	}

	public int size()
	{
		return map.size();
	}

	public Collection<V> values()
	{
		return map.values();
	}

	public Set<Map.Entry<K, V>> entrySet()
	{
		return map.entrySet();
	}

	public Map<K, V> getMap()
	{
		return map;
	}

	public Map<K, Pattern> getPatternMapping()
	{
		return patternMapping;
	}
}
