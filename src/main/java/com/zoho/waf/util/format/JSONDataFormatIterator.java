package com.zoho.waf.util.format;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Iterates the objects of a JSON array as {@link JSONDataFormat}s.
 */
public class JSONDataFormatIterator implements DataFormatIterator
{
	private final Iterator<Object> iterator;

	public JSONDataFormatIterator(Iterator<Object> iterator)
	{
		this.iterator = iterator;
	}

	@Override
	public boolean hasNext()
	{
		return iterator.hasNext();
	}

	@Override
	public DataFormat next()
	{
		return new JSONDataFormat((JSONObject) iterator.next());
	}
}
