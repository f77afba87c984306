package com.zoho.waf.instrumentation.config.datasource;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

/**
 * Where the value of an interceptor's parameter is taken from when an instrumented call runs.
 */
public interface JavaDataSource extends Cloneable {

	public enum SOURCE_TYPE {
		CURRENT_INSTANCE,
		ARGUMENT,
		THROW,
		RETURN,
		METHOD_CALL,
		FIELD,
		CONSTANT
	}

	public String getName();

	public String getDescription();

	public Class<?> getDataType();

	public void setResolvedType(Class<?> resolvedType);

	public SOURCE_TYPE getSourceType();

	public DataFormat getData(FormatFactory formatter);
}
