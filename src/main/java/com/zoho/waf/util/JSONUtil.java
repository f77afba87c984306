/*
 * Converts between an org.json array of objects and a collection of DataFormat wrappers, keeping
 * one wrapper per element in array order.
 */
package com.zoho.waf.util;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.JSONDataFormat;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;

public final class JSONUtil
{
	private JSONUtil()
	{
	}

	/** The objects of the array as DataFormats. */
	public static Collection<DataFormat> toDataFormat(JSONArray array)
	{
		Collection<DataFormat> formats = new ArrayList<>(array.length());
		for(int i = 0; i < array.length(); i++)
		{
			// getJSONObject throws JSONException when an element is not an object, so the whole
			// conversion fails.
			formats.add(new JSONDataFormat(array.getJSONObject(i)));
		}
		return formats;
	}

	public static JSONArray toJSONArray(Collection<DataFormat> formats)
	{
		JSONArray array = new JSONArray();
		formats.forEach(format -> array.put(format.getOriginal()));
		return array;
	}
}
