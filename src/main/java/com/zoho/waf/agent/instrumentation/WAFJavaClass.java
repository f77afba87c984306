/*
 * Parses one class entry of instrumentation data into a tree. At the top are the class name and a
 * list of members built from its constructor entries. Under each member are its instruments, with
 * their location, interceptor class and named parameter sources. Everything is read once, in the
 * constructors, and the getters only hand out what was parsed. A missing child collection gives an
 * empty list rather than an error.
 */
package com.zoho.waf.agent.instrumentation;

import com.zoho.waf.agent.instrumentation.constant.WAFJavaInstrumentationConstant;
import com.zoho.waf.agent.instrumentation.datasource.JavaDataSource;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to instrument: its constructors and methods (by name and descriptor), each with the interceptors to call
 * before or after it and the parameters they are given.
 */
public class WAFJavaClass {

	/** Where an interceptor is called: before the member runs, or after it returned or threw */
	public enum LOCATION {
		BEFORE,
		AFTER
	}

	private final String name;
	/**
	 * Constructor members are always added before method members.
	 */
	private final List<Member> members = new ArrayList<>();

	public WAFJavaClass(DataFormat data) {
		this.name = data.getString(WAFJavaInstrumentationConstant.CLASS_NAME);
		addMembers(data.getAllChildAsFormat(WAFJavaInstrumentationConstant.CLASS_CONSTRUCTOR), true);
		addMembers(data.getAllChildAsFormat(WAFJavaInstrumentationConstant.CLASS_METHOD), false);
	}

	/**
	 * A null collection adds nothing.
	 */
	private void addMembers(Collection<DataFormat> membersData, boolean constructor) {
		if (membersData != null) {
			for (DataFormat memberData : membersData) {
				members.add(new Member(memberData, constructor));
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Hands out the internal list itself, unlike getTargetParams, which wraps its map read-only.
	 */
	public List<Member> getMembers() {
		return members;
	}

	/** A constructor (named &lt;init&gt;) or method, with its JVM descriptor (null: every overload) */
	public static class Member {

		private final boolean constructor;
		private final String name;
		private final String signature;
		private final List<Instrument> instruments = new ArrayList<>();

		Member(DataFormat data, boolean constructor) {
			this.constructor = constructor;
			// Constructors always get the JVM name <init> and read their descriptor from the
			// constructor-signature key; methods read both name and descriptor from the method
			// keys.
			this.name = constructor ? "<init>" : data.getString(WAFJavaInstrumentationConstant.METHOD_NAME);
			this.signature = data.getString(constructor ? WAFJavaInstrumentationConstant.CONSTRUCTOR_SIGNATURE : WAFJavaInstrumentationConstant.METHOD_SIGNATURE);
			Collection<DataFormat> instrumentsData = data.getAllChildAsFormat(WAFJavaInstrumentationConstant.INSTRUMENT);
			if (instrumentsData != null) {
				for (DataFormat instrumentData : instrumentsData) {
					instruments.add(new Instrument(instrumentData));
				}
			}
		}

		public boolean isConstructor() {
			return constructor;
		}

		public String getName() {
			return name;
		}

		public String getSignature() {
			return signature;
		}

		public List<Instrument> getInstruments() {
			return instruments;
		}
	}

	/** An interceptor (a WAFExecutor) and the data sources of the parameters it is called with */
	public static class Instrument {

		private final String name;
		private final LOCATION location;
		private final String interceptorClass;
		private final Map<String, JavaDataSource> targetParams = new LinkedHashMap<>();

		Instrument(DataFormat data) {
			this.name = data.getString(WAFJavaInstrumentationConstant.INSTRUMENT_NAME);
			String location = data.getString(WAFJavaInstrumentationConstant.INSTRUMENT_LOCATION);
			// A missing location defaults to BEFORE, and a name that matches no constant makes
			// valueOf throw IllegalArgumentException.
			this.location = location != null ? LOCATION.valueOf(StringUtil.toUpperCase(location)) : LOCATION.BEFORE;
			DataFormat interceptor = data.getFirstChildAsFormat(WAFJavaInstrumentationConstant.INTERCEPTOR);
			// Only the first interceptor child is read; without one, the class name stays null.
			this.interceptorClass = interceptor != null ? interceptor.getString(WAFJavaInstrumentationConstant.INTERCEPTOR_CLASS) : null;
			Collection<DataFormat> paramsData = data.getAllChildAsFormat(WAFJavaInstrumentationConstant.TARGET_PARAM);
			if (paramsData != null) {
				for (DataFormat paramData : paramsData) {
					// Keyed by parameter name in a LinkedHashMap, so insertion order is kept. A
					// repeated name keeps its first position but takes the last data source.
					targetParams.put(paramData.getString(WAFJavaInstrumentationConstant.TARGET_PARAM_NAME),
							JavaDataSource.getInstance(paramData.getFirstChildAsFormat(WAFJavaInstrumentationConstant.TARGET_DATA_SOURCE)));
				}
			}
		}

		public String getName() {
			return name;
		}

		public LOCATION getLocation() {
			return location;
		}

		public String getInterceptorClass() {
			return interceptorClass;
		}

		/**
		 * A read-only view that reflects the map but rejects changes.
		 */
		public Map<String, JavaDataSource> getTargetParams() {
			return Collections.unmodifiableMap(targetParams);
		}
	}
}
