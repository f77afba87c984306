/*
 * Describes a value obtained by calling a method on an owner class. The method can be given as one
 * name-with-signature string or, from a DataFormat, as separate METHOD_NAME and SIGNATURE entries.
 * getData always writes the separate form. It omits the NORMAL method type, and that type is also
 * the default when reading.
 */
package com.zoho.waf.agent.instrumentation.datasource;

import com.zoho.waf.agent.instrumentation.constant.WAFJavaInstrumentationConstant;
import com.zoho.waf.instrumentation.util.WAFInstrumentUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class JavaMethodCallDataSource extends JavaClassDataSource implements com.zoho.waf.instrumentation.config.datasource.JavaMethodCallDataSource {

	private String methodName;
	private String signature;
	private METHOD_TYPE methodType;
	
	/**
	 * Callers that pass no invoke type get NORMAL.
	 */
	public JavaMethodCallDataSource(Class<?> ownerClass, String methodNameWithSig) {
		this(ownerClass, methodNameWithSig, METHOD_TYPE.NORMAL);
	}
	
	public JavaMethodCallDataSource(Class<?> ownerClass, String methodNameWithSig, METHOD_TYPE methodType) {
		super(ownerClass);
		// The name is taken from the combined string by the imported WAFInstrumentUtil, while the
		// signature is taken by the agent's own WAFInstrumentUtil.
		this.methodName = WAFInstrumentUtil.getMethodName(methodNameWithSig);
		this.signature = com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil.getSignature(methodNameWithSig);
		this.methodType = methodType;
	}
	
	public JavaMethodCallDataSource(Class<?> ownerClass, String methodNameWithSig, Class<?> type) {
		this(ownerClass, methodNameWithSig, METHOD_TYPE.NORMAL, type);
	}

	public JavaMethodCallDataSource(Class<?> ownerClass, String methodNameWithSig, METHOD_TYPE methodType, Class<?> type) {
		super(ownerClass, type);
		this.methodName = WAFInstrumentUtil.getMethodName(methodNameWithSig);
		this.signature = com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil.getSignature(methodNameWithSig);
		this.methodType = methodType;
	}
	
	public JavaMethodCallDataSource(DataFormat data) {
		super(data);
		// The combined "METHOD" entry takes precedence, and the separate name and signature keys
		// are read only when it is missing.
		String methodNameWithSig = data.getString("METHOD");
		if (methodNameWithSig != null) {
			this.methodName = WAFInstrumentUtil.getMethodName(methodNameWithSig);
			this.signature = com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil.getSignature(methodNameWithSig);
		} else {
			this.methodName = data.getString(WAFJavaInstrumentationConstant.DATA_SOURCE_METHOD_NAME);
			// The stored signature is still passed through getSignature instead of being used as
			// read.
			this.signature = com.zoho.waf.agent.instrumentation.util.WAFInstrumentUtil.getSignature(data.getString(WAFJavaInstrumentationConstant.DATA_SOURCE_METHOD_SIGNATURE));
		}
		this.methodType = toMethodType(data.getString(WAFJavaInstrumentationConstant.DATA_SOURCE_METHOD_TYPE));
	}

	/**
	 * A missing type means NORMAL; otherwise the text is upper-cased and matched by name, and an
	 * unknown name throws IllegalArgumentException.
	 */
	private METHOD_TYPE toMethodType(String methodType) {
		if(methodType == null) {
			return METHOD_TYPE.NORMAL;
		}
		return METHOD_TYPE.valueOf(StringUtil.toUpperCase(methodType));
	}

	@Override
	public String getMethodName() {
		return this.methodName;
	}

	@Override
	public String getSignature() {
		return this.signature;
	}

	@Override
	public METHOD_TYPE getMethodInvokeType() {
		return this.methodType;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat ro = super.getData(formatter);
		if (getMethodName() != null) {
			ro.put(WAFJavaInstrumentationConstant.DATA_SOURCE_METHOD_NAME, getMethodName());
		}
		if (getSignature() != null) {
			ro.put(WAFJavaInstrumentationConstant.DATA_SOURCE_METHOD_SIGNATURE, getSignature());
		}
		// NORMAL is not written because toMethodType already returns it when the entry is absent,
		// so the value survives a round trip.
		if (getMethodInvokeType() != null && getMethodInvokeType() != METHOD_TYPE.NORMAL) {
			ro.put(WAFJavaInstrumentationConstant.DATA_SOURCE_METHOD_TYPE, getMethodInvokeType().name());
		}
		return ro;
	}
}
