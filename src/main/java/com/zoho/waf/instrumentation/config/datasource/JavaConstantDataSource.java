/*
 * A data source whose value is fixed data, returned as is by every resolve.
 */
package com.zoho.waf.instrumentation.config.datasource;

/**
 * A constant value.
 */
public interface JavaConstantDataSource extends JavaDataSource {

	public Object getData();

	@Override
	public default SOURCE_TYPE getSourceType() {
		return SOURCE_TYPE.CONSTANT;
	}
}
