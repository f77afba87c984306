/*
 * Named regular expression with an ID, read from a record and compiled once in the constructor so
 * callers reuse the Pattern; getData writes name, value and ID back.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.regex.Pattern;

public class WAFRegex implements DataFormattable
{
	private static final String NAME = "NAME";
	private static final String VALUE = "VALUE";
	private static final String ID = "ID";

	private String name;
	private String value;
	private Pattern pattern;
	private long id;

	public WAFRegex(DataFormat dataFormat)
	{
		this.name = dataFormat.getString(NAME);
		this.value = dataFormat.getString(VALUE);
		this.id = WAFCommonUtil.toLong(dataFormat.get(ID));
		// Compiling here makes an invalid expression fail the constructor with
		// PatternSyntaxException instead of failing at match time.
		this.pattern = Pattern.compile(value);
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public Pattern getCompiledPattern()
	{
		return pattern;
	}
	
	public long getId()
	{		
		return id;
	}

	@Override
	public DataFormat getData(FormatFactory format)
	{
		DataFormat data = format.newInstance();
		data.put(NAME, getName());
		data.put(VALUE, getValue());
		// The compiled pattern is not written; a reader rebuilds it from VALUE.
		data.put(ID, getId());
		return data;
	}
}
