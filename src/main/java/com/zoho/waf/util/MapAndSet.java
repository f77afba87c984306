package com.zoho.waf.util;

import java.util.Set;

/**
 * A map of entries that can be looked up by key (exact or pattern) beside a set of entries that can not.
 */
public class MapAndSet<K, V, E>
{
	private final StringOrPatternKeyMap<K, V> map;
	private final Set<E> set;

	public MapAndSet(StringOrPatternKeyMap<K, V> map, Set<E> set)
	{
		this.map = map;
		this.set = set;
	}

	public StringOrPatternKeyMap<K, V> getMap()
	{
		return map;
	}

	public V getMapEntry(Object key)
	{
		return map.get(key);
	}

	public Set<E> getSet()
	{
		return set;
	}

	public void addEntry(E entry)
	{
		set.add(entry);
	}
}
