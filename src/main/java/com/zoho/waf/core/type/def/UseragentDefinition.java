/*
 * Describes a User-Agent as a string value with eight learnable components, indexed 1 to 8: the
 * name of the device, its type, and the names and major and minor versions of the operating system
 * and browser. These indexes give the order in which Useragent joins its parts into its text form.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A User-Agent header parsed into device, operating system and browser.
 */
public interface UseragentDefinition extends StringDefinition {

	public enum USERAGENT_COMPONENT implements Component {

		DEVICE_NAME	("DEVICE_NAME", 1),
		DEVICE_TYPE	("DEVICE_TYPE", 2),
		OS_NAME	("OS_NAME", 3),
		OS_MAJOR_VERSION	("OS_MAJOR_VERSION", 4),
		OS_MINOR_VERSION	("OS_MINOR_VERSION", 5),
		BROWSER_NAME	("BROWSER_NAME", 6),
		BROWSER_MAJOR_VERSION	("BROWSER_MAJOR_VERSION", 7),
		BROWSER_MINOR_VERSION	("BROWSER_MINOR_VERSION", 8),
		;

		private String name;
		private int index;

		private USERAGENT_COMPONENT (String name, int index) {
			this.name = name;
			this.index = index;
		}

		public String getValue () {
			return name;
		}

		public int getIndex () {
			return index;
		}

		public boolean isAllowedForLearn() {
			// Every part, the versions included, may be learned from traffic.
			return true;
		}

		public String getName () {
			return name();
		}
	}

	static final Map<Integer, Component> COMPONENTS = Stream.of(USERAGENT_COMPONENT.values()).collect(Collectors.toMap(USERAGENT_COMPONENT::getIndex, Function.identity()));

	public default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	public default TYPE getType() {
		return TypeDefinition.TYPE.USERAGENT;
	}

	public String getDeviceName();

	public String getDeviceType();

	public String getOsName();

	/**
	 * Versions are whole numbers, so a version such as 16.4 is held as major 16 and minor 4.
	 */
	public int getOsMajorVersion();

	public int getOsMinorVersion();

	public String getBrowserName();

	public int getBrowserMajorVersion();

	public int getBrowserMinorVersion();
}
