/*
 * Base for data sources that belong to a named class, such as a field or a method call. It adds
 * the owner class to the common data-source fields. From a DataFormat, the owner is resolved from
 * its CLASS entry with this class's class loader, and getData writes it back as a class name.
 */
package com.zoho.waf.agent.instrumentation.datasource;

import com.zoho.waf.agent.instrumentation.constant.WAFJavaInstrumentationConstant;
import com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public abstract class JavaClassDataSource extends JavaDataSource implements com.zoho.waf.instrumentation.config.datasource.JavaClassDataSource {

	protected Class<?> ownerClass;

	protected JavaClassDataSource(Class<?> ownerClass) {
		super((Class<?>) null);
		this.ownerClass = ownerClass;
	}

	protected JavaClassDataSource(Class<?> ownerClass, Class<?> type) {
		super(type);
		this.ownerClass = ownerClass;
	}

	public JavaClassDataSource(DataFormat data) {
		super(data);
		// The owner is looked up with the loader that loaded this data-source class, not the
		// loader of the instrumented code.
		this.ownerClass = WAFInstrumentUtil.classForName(data.getString(WAFJavaInstrumentationConstant.DATA_SOURCE_CLASS), this.getClass().getClassLoader());
	}

	@Override
	public final Class<?> getOwnerClass() {
		return this.ownerClass;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat ro = super.getData(formatter);
		// Only the class name is written, so resolving it on read depends on classForName finding
		// that name again.
		if (getOwnerClass() != null) {
			ro.put(WAFJavaInstrumentationConstant.DATA_SOURCE_CLASS, getOwnerClass().getName());
		}
		return ro;
	}
}
