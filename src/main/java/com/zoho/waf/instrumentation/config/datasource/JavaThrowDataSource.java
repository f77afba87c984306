package com.zoho.waf.instrumentation.config.datasource;

/**
 * What the instrumented call threw (after the call).
 */
public interface JavaThrowDataSource extends JavaDataSource {

	@Override
	public default SOURCE_TYPE getSourceType() {
		return SOURCE_TYPE.THROW;
	}
}
