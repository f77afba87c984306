package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

/**
 * This class is used as representation for APP configurations. {@link WAFApp}
 */
public class WAFConfiguration implements DataFormattable
{
	/** {@value}. */
	public static final String NAME = "NAME";

	/** {@value}. Used to frame {@link WAFConfiguration}. */
	public static final String VALUE = "VALUE";

	/**
	 * Private, but it is written by getData and read back by the DataFormat constructor, so the
	 * description survives a round trip.
	 */
	private static final String DESCRIPTION = "DESCRIPTION";

	private String name;

	private String value;

	private String description;

	/**
	 * Represent an App configuration. {@link WAFApp}
	 * 
	 * @param name
	 * @param value
	 * @param description
	 */
	public WAFConfiguration(String name, String value, String description)
	{
		this.name = name;
		this.value = value;
		this.description = description;
	}

	/**
	 * Builds a configuration from its data form.
	 * 
	 * @param object
	 */
	public WAFConfiguration(DataFormat object)
	{
		// Reads the same keys getData writes, so getData output rebuilds a configuration with the
		// same name, value and description.
		this.name = object.getString(NAME);
		this.value = object.getString(VALUE);
		this.description = object.getString(DESCRIPTION);
	}

	/**
	 * @return the {@link WAFConfiguration} value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @return the {@link WAFConfiguration} name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the {@link WAFConfiguration} description
	 */
	public String getDescription() {
		return description;
	}

	@Override
	public DataFormat getData(FormatFactory format)
	{
		DataFormat data = format.newInstance();
		data.put(NAME, getName());
		data.put(DESCRIPTION, getDescription());
		data.put(VALUE, getValue());
		return data;
	}
}
