package com.zoho.waf.agent.instrumentation;

import com.zoho.waf.util.format.DataFormat;

/**
 * One Java instrumentation configuration of the app (an item of its JAVA_INSTRUMENATION_CONFIG).
 */
public class WAFJavaInstrumentation {

	private final DataFormat data;

	public WAFJavaInstrumentation(DataFormat data) {
		this.data = data;
	}
}
