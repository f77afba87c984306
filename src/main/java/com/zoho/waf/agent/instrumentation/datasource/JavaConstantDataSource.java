/*
 * Describes a fixed value that is supplied directly instead of being taken from the running code.
 * The value is kept as an Object under the DATA key, and getData writes it back unchanged when it
 * is not null.
 */
package com.zoho.waf.agent.instrumentation.datasource;

import com.zoho.waf.agent.instrumentation.constant.WAFJavaInstrumentationConstant;
import com.zoho.waf.instrumentation.util.WAFInstrumentUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class JavaConstantDataSource extends JavaDataSource implements com.zoho.waf.instrumentation.config.datasource.JavaConstantDataSource {

	private Object data;

	public JavaConstantDataSource(Object data, Class<?> type) {
		// The declared type goes through wrapperToPrimitive before it reaches the base class, so
		// the recorded data type may differ from the Class passed in.
		super(type = WAFInstrumentUtil.wrapperToPrimitive(type));
		this.data = data;
	}
	
	public JavaConstantDataSource(Object data) {
		super((Class<?>)null);
		this.data = data;
	}

	public JavaConstantDataSource(DataFormat data) {
		super(data);
		this.data = data.get(WAFJavaInstrumentationConstant.DATA_SOURCE_CONSTANT_DATA);
	}

	@Override
	public Object getData() {
		return this.data;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat ro = super.getData(formatter);
		// A null constant is left out, so reading it back also gives null.
		if (getData() != null) {
			ro.put(WAFJavaInstrumentationConstant.DATA_SOURCE_CONSTANT_DATA, getData());
		}
		return ro;
	}
}
