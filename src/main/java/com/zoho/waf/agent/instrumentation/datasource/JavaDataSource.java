/*
 * Common base for every data source. It holds a name, a description and a data type, and it can
 * rebuild the right subclass from a DataFormat or write one back through getData. getInstance
 * picks the subclass from the TYPE entry. Each subclass constructor calls the matching super
 * constructor and then reads its own keys. Each subclass getData calls the super method first and
 * then adds its own entries to the same map.
 */
package com.zoho.waf.agent.instrumentation.datasource;

import com.zoho.waf.agent.instrumentation.constant.WAFJavaInstrumentationConstant;
import com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public abstract class JavaDataSource implements com.zoho.waf.instrumentation.config.datasource.JavaDataSource {

	/**
	 * Name and description are only set by the DataFormat constructor, so objects built with a
	 * Class stay at null for both.
	 */
	private String name;
	private String description;
	/**
	 * May hold a declared type from configuration and later be replaced by setResolvedType.
	 */
	private Class<?> type;

	protected JavaDataSource(Class<?> type) {
		this.type = type;
	}

	public JavaDataSource(DataFormat data) {
		this.name = data.getString(WAFJavaInstrumentationConstant.DATA_SOURCE_NAME);
		this.description = data.getString(WAFJavaInstrumentationConstant.DATA_SOURCE_DESCRIPTION);
		this.type = WAFInstrumentUtil.classForName(data.getString(WAFJavaInstrumentationConstant.DATA_SOURCE_DATA_TYPE), this.getClass().getClassLoader());
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getDescription() {
		return this.description;
	}

	@Override
	public Class<?> getDataType() {
		return this.type;
	} 

	@Override
	public void setResolvedType(Class<?> resolvedType) {
		this.type = resolvedType;
	}

	@Override
	public JavaDataSource clone() throws CloneNotSupportedException {
		return (JavaDataSource) super.clone();
	}

	/**
	 * Returns null when the map is null or has no TYPE entry.
	 */
	public static final JavaDataSource getInstance(DataFormat data) {
		if (data == null) {
			return null;
		}

		String sourceTypeAsString = data.getString(WAFJavaInstrumentationConstant.DATA_SOURCE_TYPE);
		if (sourceTypeAsString == null) {
			return null;
		}

		// Hyphens become underscores and the text is upper-cased to match the enum names, so
		// "method-call" becomes METHOD_CALL; a name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		sourceTypeAsString = StringUtil.toUpperCase(sourceTypeAsString.replace('-', '_'));
		SOURCE_TYPE sourceType = SOURCE_TYPE.valueOf(sourceTypeAsString);
		
		switch(sourceType) {
			case CURRENT_INSTANCE : return new JavaCurrentInstanceDataSource(data);
			case ARGUMENT : return new JavaArgumentDataSource(data);
			case THROW : return new JavaThrowDataSource(data);
			case RETURN : return new JavaReturnDataSource(data);
			case METHOD_CALL : return new JavaMethodCallDataSource(data);
			case FIELD : return new JavaClassFieldDataSource(data);
			case CONSTANT : return new JavaConstantDataSource(data);
		}
		// Reached for any SOURCE_TYPE constant that the switch does not list.
		return null;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		// Each null field is skipped, so the map holds only the entries that are set.
		DataFormat data = formatter.newInstance();
		if (getName() != null) {
			data.put(WAFJavaInstrumentationConstant.DATA_SOURCE_NAME, getName());
		}
		if (getDescription() != null) {
			data.put(WAFJavaInstrumentationConstant.DATA_SOURCE_DESCRIPTION, getDescription());
		}
		if (getSourceType() != null) {
			data.put(WAFJavaInstrumentationConstant.DATA_SOURCE_TYPE, getSourceType());
		}
		if (getDataType() != null) {
			data.put(WAFJavaInstrumentationConstant.DATA_SOURCE_DATA_TYPE, getDataType().getName());
		}
		return data;
	}
}
