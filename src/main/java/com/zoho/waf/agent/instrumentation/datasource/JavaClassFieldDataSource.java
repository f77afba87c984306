/*
 * Describes a value read from a named field of an owner class, either static or per instance. The
 * field name and static flag come from constructors or from FIELD_NAME and IS_STATIC entries, and
 * getData appends them to the owner-class and base fields.
 */
package com.zoho.waf.agent.instrumentation.datasource;

import com.zoho.waf.agent.instrumentation.constant.WAFJavaInstrumentationConstant;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class JavaClassFieldDataSource extends JavaClassDataSource implements com.zoho.waf.instrumentation.config.datasource.JavaClassFieldDataSource {

	private String fieldName;
	private boolean isStatic;

	/**
	 * The two shorter constructors treat the field as an instance field.
	 */
	public JavaClassFieldDataSource(Class<?> ownerClass, String fieldName) {
		this(ownerClass, fieldName, false);
	}

	public JavaClassFieldDataSource(Class<?> ownerClass, String fieldName, Class<?> type) {
		this(ownerClass, fieldName, false, type);
	}

	public JavaClassFieldDataSource(Class<?> ownerClass, String fieldName, boolean isStatic) {
		super(ownerClass);
		this.fieldName = fieldName;
		this.isStatic = isStatic;
	}

	public JavaClassFieldDataSource(Class<?> ownerClass, String fieldName, boolean isStatic, Class<?> type) {
		super(ownerClass, type);
		this.fieldName = fieldName;
		this.isStatic = isStatic;
	}

	public JavaClassFieldDataSource(DataFormat data) {
		super(data);
		this.fieldName = data.getString(WAFJavaInstrumentationConstant.DATA_SOURCE_FIELD_NAME);
		// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
		// unknown value reads as an instance field.
		this.isStatic = Boolean.parseBoolean(data.getString(WAFJavaInstrumentationConstant.DATA_SOURCE_FIELD_IS_STATIC));
	}

	@Override
	public String getFieldName() {
		return this.fieldName;
	}

	@Override
	public boolean isStatic() {
		return this.isStatic;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat ro = super.getData(formatter);
		if (getFieldName() != null) {
			ro.put(WAFJavaInstrumentationConstant.DATA_SOURCE_FIELD_NAME, getFieldName());
		}
		// The flag is written only when true, because its absence already reads back as false.
		if(isStatic()) {
			ro.put(WAFJavaInstrumentationConstant.DATA_SOURCE_FIELD_IS_STATIC, isStatic());
		}
		return ro;
	}
}
