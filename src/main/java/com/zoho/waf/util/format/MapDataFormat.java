/*
 * Adapts a String-keyed Map to DataFormat, treating Map values as single children and List values
 * as sequences of Maps. The wrapped map is used directly, so writes through this class change it.
 * As a converter input its lists are not walked, because getAllChildFormatIterator returns null.
 */
package com.zoho.waf.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapDataFormat implements DataFormat<Map>
{
	private final Map<String,Object> object;

	public MapDataFormat(Map<String,Object> object)
	{
		this.object = object;
	}

	@Override
	public Iterator<String> keys()
	{
		return object.keySet().iterator();
	}

	@Override
	public void put(String key, Object value)
	{
		// Null values are dropped, so put can neither store null nor clear an existing entry.
		if(value == null)
		{
			return;
		}
		object.put(key, value);
	}

	@Override
	public Object get(String key)
	{
		return object.get(key);
	}

	@Override
	public String getString(String key)
	{
		Object value = get(key);
		if(value instanceof String)
		{
			return (String) value;
		}
		return null;
	}

	@Override
	public boolean isChild(Object value)
	{
		if(value instanceof Map)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isChildIterator(Object value)
	{
		if(value instanceof List)
		{
			return true;
		}
		return false;
	}

	@Override
	public void putChild(String key, Object value)
	{
		// Each call replaces whatever the key held, unlike JSONDataFormat, which appends.
		object.put(key,value);
	}

	@Override
	public Object getFirstChild(String key)
	{
		return object.get(key);
	}

	@Override
	public Collection<DataFormat> getAllChildAsFormat(String key)
	{
		Object value = object.get(key);
		if(value == null || !(value instanceof List))
		{
			return null;
		}
		// Unchecked cast: an entry that is not a Map fails with ClassCastException when it is
		// wrapped.
		List<Map<String,Object>> valueArray = (List<Map<String,Object>>)value;
		Collection<DataFormat> representationObjects = new ArrayList<DataFormat>();
		for(int i=0;i<valueArray.size();i++)
		{
			representationObjects.add(new MapDataFormat(valueArray.get(i)));
		}
		return representationObjects;
	}
	
	@Override
	public DataFormatIterator getAllChildFormatIterator(String key)
	{
		// Always returns null; DataFormatConverter.processInputChildIterator treats that as
		// nothing to copy.
		return null;
	}

	@Override
	public DataFormat getFirstChildAsFormat(String key)
	{
		Object obj = object.get(key);
		if(obj != null && obj instanceof Map)
		{
			return new MapDataFormat((Map) obj);
		}
		return null;
	}

	@Override
	public void putChildViaFormat(String key, DataFormat value)
	{
		put(key,value.getOriginal());
	}

	@Override
	public void putChildViaFormat(String key, Collection<DataFormat> value)
	{
		List<Map<String,Object>> array = new ArrayList<>();
		for(DataFormat representationObject : value)
		{
			// Each item's original must be a Map, such as one from another MapDataFormat.
			array.add((Map<String,Object>)representationObject.getOriginal());
		}
		put(key,array);
	}
	
	@Override
	public DataFormat getChildFormat(String key)
	{
		// Returns null for a missing key or a non-Map value.
		Object obj = object.get(key);
		if(obj != null && obj instanceof Map)
		{
			return new MapDataFormat((Map) obj);
		}
		return null;
	}

	@Override
	public Map<String,Object> getOriginal()
	{
		return this.object;
	}

	@Override
	public FormatFactory getFormatterFactory()
	{
		return FormatFactory.JSON;
	}

}
