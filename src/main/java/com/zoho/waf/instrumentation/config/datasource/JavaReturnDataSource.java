package com.zoho.waf.instrumentation.config.datasource;

/**
 * The value the instrumented method returned (after the call).
 */
public interface JavaReturnDataSource extends JavaDataSource {

	@Override
	public default SOURCE_TYPE getSourceType() {
		return SOURCE_TYPE.RETURN;
	}
}
