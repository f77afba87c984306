/*
 * Lists the string keys under which instrumentation settings and data-source descriptions are read
 * from and written to DataFormat maps. The data-source classes in this package use the
 * DATA_SOURCE_* keys both in their DataFormat constructors and in getData, so changing a value
 * here changes the persisted format on both sides.
 */
package com.zoho.waf.agent.instrumentation.constant;

public final class WAFJavaInstrumentationConstant {
	//Instrumentation
	public static final String INSTRUMENTATION_TYPE = "TYPE";
	/**
	 * Several keys share one string value, such as "NAME", "CLASS", "TYPE" and "SIGNATURE"; they
	 * only stay apart when they are used in different nested maps, so two of them must never be
	 * used in the same map.
	 */
	public static final String INSTRUMENTATION_CLASS = "CLASS";
	public static final String CLASS_NAME = "NAME";
	public static final String CLASS_STATIC_BLOCK = "STATIC_BLOCK";
	public static final String CLASS_CONSTRUCTOR = "CONSTRUCTOR";
	public static final String CLASS_METHOD = "METHOD";
	public static final String CONSTRUCTOR_SIGNATURE = "SIGNATURE";
	public static final String METHOD_NAME = "NAME";
	public static final String METHOD_SIGNATURE = "SIGNATURE";
	public static final String INSTRUMENT = "INSTRUMENT";
	public static final String INSTRUMENT_NAME = "INSTRUMENT_NAME";
	public static final String INSTRUMENT_LOCATION = "LOCATION";
	
	//interceptor
	public static final String INTERCEPTOR = "INTERCEPTOR";
	public static final String INTERCEPTOR_NAME = "NAME";
	public static final String INTERCEPTOR_DESCRIPTION = "DESCRIPTION";
	public static final String INTERCEPTOR_CLASS = "CLASS";
	
	//Target-Param
	public static final String TARGET_PARAM = "TARGET_PARAM";
	public static final String TARGET_PARAM_NAME = "NAME";
	public static final String TARGET_DATA_SOURCE = "DATA_SOURCE";
	
	//Data-Source
	public static final String DATA_SOURCE_NAME = "NAME";
	public static final String DATA_SOURCE_DESCRIPTION = "DESCRIPTION";
	public static final String DATA_SOURCE_TYPE = "TYPE";
	public static final String DATA_SOURCE_DATA_TYPE = "DATA_TYPE";
	public static final String DATA_SOURCE_ARGUMENT_INDEX = "ARGUMENT_INDEX";
	public static final String DATA_SOURCE_CLASS = "CLASS";
	/**
	 * JavaMethodCallDataSource reads this combined name-and-signature key with the literal
	 * "METHOD" instead of this constant.
	 */
	public static final String DATA_SOURCE_METHOD = "METHOD";
	public static final String DATA_SOURCE_METHOD_NAME = "METHOD_NAME";
	public static final String DATA_SOURCE_METHOD_SIGNATURE = "SIGNATURE";
	public static final String DATA_SOURCE_METHOD_TYPE = "METHOD_TYPE";
	public static final String DATA_SOURCE_FIELD_NAME = "FIELD_NAME";
	public static final String DATA_SOURCE_FIELD_IS_STATIC = "IS_STATIC";
	public static final String DATA_SOURCE_CONSTANT_DATA = "DATA";
	
}
