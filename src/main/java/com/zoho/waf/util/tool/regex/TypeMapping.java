package com.zoho.waf.util.tool.regex;

import java.util.Map;

/**
 * A data type of the "DataTypes" section of pattern.yaml, the sibling of {@link CharacterGroup}.
 */
public class TypeMapping
{
	/** Holds name of the Data Type */
	private final String typeName;

	public TypeMapping(Object typeName, Map<?, ?> dataTypeObj)
	{
		this.typeName = typeName.toString();
	}

	public String getTypeName()
	{
		return typeName;
	}
}
