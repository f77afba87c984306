/*
 * Marks the instance on which the instrumented method runs as the data source, and adds no fields
 * beyond the base ones.
 */
package com.zoho.waf.agent.instrumentation.datasource;

import com.zoho.waf.util.format.DataFormat;

public class JavaCurrentInstanceDataSource extends JavaDataSource implements com.zoho.waf.instrumentation.config.datasource.JavaCurrentInstanceDataSource {
	public JavaCurrentInstanceDataSource() {
		super((Class<?>) null);
	}

	public JavaCurrentInstanceDataSource(DataFormat data) {
		super(data);
	}
}
