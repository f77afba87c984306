/*
 * Describes a value taken from one argument of an instrumented method, identified by position. The
 * index comes from a constructor or from the ARGUMENT_INDEX entry of a DataFormat, and getData
 * adds it on top of the base fields.
 */
package com.zoho.waf.agent.instrumentation.datasource;

import com.zoho.waf.agent.instrumentation.constant.WAFJavaInstrumentationConstant;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class JavaArgumentDataSource extends JavaDataSource implements com.zoho.waf.instrumentation.config.datasource.JavaArgumentDataSource {
	private int argumentIndex;

	public JavaArgumentDataSource(int argumentIndex) {
		super((Class<?>) null);
		this.argumentIndex = argumentIndex;
	}
	
	public JavaArgumentDataSource(Class<?> type, int argumentIndex) {
		super(type);
		this.argumentIndex = argumentIndex;
	}

	public JavaArgumentDataSource(DataFormat data) {
		super(data);
		Object argumentIndex = data.get(WAFJavaInstrumentationConstant.DATA_SOURCE_ARGUMENT_INDEX);
		if (argumentIndex != null) {
			// The index may arrive as an Integer or as a numeric String, so "2" and 2 both give 2;
			// any other type fails the String cast.
			this.argumentIndex = argumentIndex instanceof Integer? ((Integer)argumentIndex).intValue() : Integer.parseInt((String)argumentIndex);
		} else {
			// -1 marks a missing index.
			this.argumentIndex = -1;
		}
	}

	public int getArgumentIndex() {
		return this.argumentIndex;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat ro = super.getData(formatter);
		// The -1 marker is left out of the output, so reading the result back yields -1 again.
		if (getArgumentIndex() != -1) {
			ro.put(WAFJavaInstrumentationConstant.DATA_SOURCE_ARGUMENT_INDEX, getArgumentIndex());
		}
		return ro;
	}
}
