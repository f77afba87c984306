package com.zoho.waf.instrumentation.config.datasource;

/**
 * The instance whose method or constructor is instrumented.
 */
public interface JavaCurrentInstanceDataSource extends JavaDataSource {

	@Override
	public default SOURCE_TYPE getSourceType() {
		return SOURCE_TYPE.CURRENT_INSTANCE;
	}
}
