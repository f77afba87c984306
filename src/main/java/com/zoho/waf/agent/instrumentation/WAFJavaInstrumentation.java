/*
 * Wraps one instrumentation configuration entry and reads it on demand. Each call re-reads the
 * stored data, so the type and class list reflect whatever the data holds at call time.
 */
package com.zoho.waf.agent.instrumentation;

import com.zoho.waf.agent.instrumentation.constant.WAFJavaInstrumentationConstant;
import com.zoho.waf.instrumentation.WAFInstrument.InstrumentType;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One Java instrumentation configuration of the app (an item of its JAVA_INSTRUMENATION_CONFIG): its type and the
 * classes it instruments.
 */
public class WAFJavaInstrumentation {

	private final DataFormat data;

	public WAFJavaInstrumentation(DataFormat data) {
		this.data = data;
	}

	public InstrumentType getInstrumentType() {
		String type = data.getString(WAFJavaInstrumentationConstant.INSTRUMENTATION_TYPE);
		// No type given means BYTE, and a name matching no constant makes valueOf throw.
		return type != null ? InstrumentType.valueOf(StringUtil.toUpperCase(type)) : InstrumentType.BYTE;
	}

	/**
	 * Builds a fresh list of new WAFJavaClass objects on every call; the list is empty when there
	 * are no class entries.
	 */
	public List<WAFJavaClass> getInstrumentClasses() {
		List<WAFJavaClass> classes = new ArrayList<>();
		Collection<DataFormat> classesData = data.getAllChildAsFormat(WAFJavaInstrumentationConstant.INSTRUMENTATION_CLASS);
		if (classesData != null) {
			for (DataFormat classData : classesData) {
				classes.add(new WAFJavaClass(classData));
			}
		}
		return classes;
	}
}
