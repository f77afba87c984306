/*
 * Adapts an iterator of DOM elements to DataFormatIterator, wrapping each element in a new
 * XMLDataFormat only when next returns it.
 */
package com.zoho.waf.util.format;

import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Iterates child elements as {@link XMLDataFormat}s.
 */
public class XMLDataFormatIterator implements DataFormatIterator
{
	private final Iterator<Element> iterator;

	public XMLDataFormatIterator(Iterator<Element> iterator)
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
		return new XMLDataFormat(iterator.next());
	}
}
