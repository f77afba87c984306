package com.zoho.waf.instrumentation.config.datasource;

/**
 * An argument of the instrumented call, by its index.
 */
public interface JavaArgumentDataSource extends JavaDataSource {

	public int getArgumentIndex();

	@Override
	public default SOURCE_TYPE getSourceType() {
		return SOURCE_TYPE.ARGUMENT;
	}
}
