/*
 * Marks the value returned by the instrumented method as the data source, optionally with a
 * declared type.
 */
package com.zoho.waf.agent.instrumentation.datasource;

import com.zoho.waf.util.format.DataFormat;

public class JavaReturnDataSource  extends JavaDataSource implements com.zoho.waf.instrumentation.config.datasource.JavaReturnDataSource {
	/**
	 * Leaves the type null, to be set later through setResolvedType.
	 */
	public JavaReturnDataSource() {
		super((Class<?>) null);
	}
	
	public JavaReturnDataSource(Class<?> type) {
		super(type);
	}

	public JavaReturnDataSource(DataFormat data) {
		super(data);
	}
}
