/*
 * Marks the throwable leaving the instrumented method as the data source.
 */
package com.zoho.waf.agent.instrumentation.datasource;

import com.zoho.waf.util.format.DataFormat;

public class JavaThrowDataSource extends JavaDataSource implements com.zoho.waf.instrumentation.config.datasource.JavaThrowDataSource {
	/**
	 * The bound limits the declared type to Throwable and its subclasses; the DataFormat
	 * constructor does not check this.
	 */
	public JavaThrowDataSource(Class<? extends Throwable> type) {
		super(type);
	}

	public JavaThrowDataSource(DataFormat data) {
		super(data);
	}
}
