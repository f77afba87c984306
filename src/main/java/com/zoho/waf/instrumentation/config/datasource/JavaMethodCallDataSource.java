package com.zoho.waf.instrumentation.config.datasource;

/**
 * What a method of the owner class returns: called on the current instance, or static.
 */
public interface JavaMethodCallDataSource extends JavaClassDataSource {

	public enum METHOD_TYPE {
		NORMAL,
		STATIC
	}

	public String getMethodName();

	public String getSignature();

	public METHOD_TYPE getMethodInvokeType();

	@Override
	public default SOURCE_TYPE getSourceType() {
		return SOURCE_TYPE.METHOD_CALL;
	}
}
