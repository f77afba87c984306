package com.zoho.waf.instrumentation.config.datasource;

/**
 * A field of the owner class: static, or of the current instance.
 */
public interface JavaClassFieldDataSource extends JavaClassDataSource {

	public String getFieldName();

	public boolean isStatic();

	@Override
	public default SOURCE_TYPE getSourceType() {
		return SOURCE_TYPE.FIELD;
	}
}
