package com.zoho.waf.instrumentation.config.datasource;

/**
 * A data source that belongs to a class: one of its fields or methods.
 */
public interface JavaClassDataSource extends JavaDataSource {

	public Class<?> getOwnerClass();
}
