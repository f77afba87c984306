/*
 * Base class for one-way copies from one DataFormat into a freshly built one of another kind.
 * getOutput creates the output lazily and fills it once with transform; later calls return the
 * cached result. transform walks the input keys, copies plain values with put, and sends nested
 * records through the subclass's getOutputFormat before storing them with putChild. Input must be
 * set before getOutput is first called.
 */
package com.zoho.waf.util.format;

import com.zoho.waf.util.error.GeneralException;

import java.util.Iterator;

public abstract class DataFormatConverter
{
	protected DataFormat input;
	protected DataFormat output;

	public DataFormatConverter()
	{
		
	}
	
	public DataFormatConverter(DataFormat input)
	{
		this.input = input;
	}
	
	public void setInput(DataFormat input)
	{
		this.input = input;
	}
	
	public DataFormat getInput()
	{
		return this.input;
	}

	protected void processKey(String key) throws GeneralException
	{
		Object value = input.get(key);
		putAttribute(key,value);
	}

	protected void putAttribute(String key,Object value)
	{
		this.output.put(key,value);
	}

	protected void processInputChild(String key,DataFormat inputFormat)throws GeneralException
	{
		Object object = getOutputFormat(key, inputFormat);
		this.output.putChild(key,object);
	}

	/**
	 * A null iterator, as MapDataFormat returns, skips the key and writes nothing.
	 */
	protected void processInputChildIterator(String key,DataFormatIterator inputIterator) throws GeneralException
	{
		if(inputIterator == null)
		{
			return;
		}
		while(inputIterator.hasNext())
		{
			processInputChild(key,inputIterator.next());
		}
	}

	public void transform() throws GeneralException
	{
		Iterator<String> keys = input.keys();
		while(keys.hasNext())
		{
			String key = keys.next();
			Object value = input.get(key);
			// A value is tested as a single child before it is tested as a sequence; anything else
			// is copied as it is.
			if(input.isChild(value))
			{
				processInputChild(key,this.input.getChildFormat(key));
			}
			else if(input.isChildIterator(value))
			{
				processInputChildIterator(key,this.input.getAllChildFormatIterator(key));
			}
			else
			{
				processKey(key);
			}
		}
	}

	protected abstract DataFormat getNewOutputInstance() throws GeneralException;

	protected abstract Object getOutputFormat(String key,DataFormat inputFormat) throws GeneralException;
	
	public DataFormat getOutput() throws GeneralException
	{
		if(this.output == null)
		{
			// Output is assigned before transform runs, because putAttribute and processInputChild
			// write straight into it.
			this.output = getNewOutputInstance();
			transform();
		}
		return this.output;
	} 
}
