/*
 * Adapts an org.json JSONObject to DataFormat: nested JSONObjects count as single children and
 * JSONArrays as sequences. Reads use opt lookups, which return null instead of throwing for
 * missing keys. putChild appends to a JSONArray under the key, so converters writing here gather
 * every child for a key into one array.
 */
package com.zoho.waf.util.format;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONDataFormat implements DataFormat<JSONObject>
{
	private final JSONObject object;

	public JSONDataFormat(JSONObject object)
	{
		this.object = object;
	}

	@Override
	public Iterator<String> keys()
	{
		return object.keys();
	}

	@Override
	public void put(String key, Object value)
	{
		this.object.put(key, value);
	}

	@Override
	public Object get(String key)
	{
		// opt returns null for an absent key, which the DataFormat default getters rely on.
		return object.opt(key);
	}

	@Override
	public String getString(String key)
	{
		// Non-string values such as numbers or nested objects yield null, not their text.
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
		if(value instanceof JSONObject)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isChildIterator(Object value)
	{
		if(value instanceof JSONArray)
		{
			return true;
		}
		return false;
	}

	@Override
	public void putChild(String key, Object value)
	{
		// A key holding anything other than an array gets a new array, which replaces that value.
		// Example: two calls with key item leave {"item": [first, second]}.
		JSONArray array = this.object.optJSONArray(key); 
		if(array == null)
		{
			array = new JSONArray();
			this.object.put(key, array);
		}
		array.put(value);
	}

	@Override
	public Object getFirstChild(String key)
	{
		return object.optJSONObject(key);
	}

	@Override
	public Collection<DataFormat> getAllChildAsFormat(String componentKey)
	{
		JSONArray componentArray = object.optJSONArray(componentKey);
		if (componentArray != null)
		{
			Collection<DataFormat> representationObjects = new ArrayList<DataFormat>();
			for (int i = 0; i < componentArray.length(); i++)
			{
				// getJSONObject throws a JSONException when an array entry is not an object.
				representationObjects.add(new JSONDataFormat(componentArray.getJSONObject(i)));
			}
			return representationObjects;
		}
		// Returns null, not an empty collection, when the key is missing or does not hold an
		// array.
		return null;
	}
	
	@Override
	public DataFormatIterator getAllChildFormatIterator(String key)
	{
		JSONArray componentArray = object.optJSONArray(key);
		if (componentArray != null)
		{
			return new JSONDataFormatIterator(componentArray.iterator());
		}
		return null;
	}

	@Override
	public DataFormat getFirstChildAsFormat(String key)
	{
		JSONObject componentObject = object.optJSONObject(key);
		if (componentObject != null)
		{
			return new JSONDataFormat(componentObject);
		}
		return null;
	}

	@Override
	public void putChildViaFormat(String key, DataFormat value)
	{
		put(key, value.getOriginal());
	}

	@Override
	public void putChildViaFormat(String key, Collection<DataFormat> value)
	{
		JSONArray array = new JSONArray();
		for (DataFormat representationObject : value)
		{
			array.put(representationObject.getOriginal());
		}
		put(key, array);
	}

	@Override
	public void putChildViaFormatIterator(String key, DataFormatIterator valueItr)
	{
		// Overrides the default so that all items land in one JSONArray; the default calls put
		// once per item and keeps only the last.
		JSONArray array = new JSONArray();
		while (valueItr.hasNext())
		{
			DataFormat representationObject = valueItr.next();
			array.put(representationObject.getOriginal());
		}
		put(key, array);
	}
	
	@Override
	public DataFormat getChildFormat(String key)
	{
		// Wraps optJSONObject's result directly; DataFormatConverter reaches this only after
		// isChild has confirmed a JSONObject.
		return new JSONDataFormat(object.optJSONObject(key));
	}

	@Override
	public JSONObject getOriginal()
	{
		return this.object;
	}

	@Override
	public FormatFactory getFormatterFactory()
	{
		return FormatFactory.JSON;
	}

}
