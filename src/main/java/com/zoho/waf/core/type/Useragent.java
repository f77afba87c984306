/*
 * Holds a parsed User-Agent as eight fixed parts and exposes them both by getter and by component
 * for rule matching. Its text form joins the parts in component order with colons and lowers the
 * case. That single string serves as its value, its equality key and its hash, so equals and
 * hashCode always agree. Because every field is final, setting a parsed component has no effect.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.UseragentDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.StringUtil;

import java.util.Objects;

/**
 * A parsed User-Agent. Two user agents are equal when all their parts are, names compared without case.
 */
public class Useragent implements UseragentDefinition {

	private final String deviceName;
	private final String deviceType;
	private final String osName;
	private final int osMajorVersion;
	private final int osMinorVersion;
	private final String browserName;
	private final int browserMajorVersion;
	private final int browserMinorVersion;

	public Useragent(String deviceName, String deviceType, String osName, int osMajorVersion, int osMinorVersion, String browserName, int browserMajorVersion, int browserMinorVersion) {
		this.deviceName = deviceName;
		this.deviceType = deviceType;
		this.osName = osName;
		this.osMajorVersion = osMajorVersion;
		this.osMinorVersion = osMinorVersion;
		this.browserName = browserName;
		this.browserMajorVersion = browserMajorVersion;
		this.browserMinorVersion = browserMinorVersion;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public String getDeviceType() {
		return deviceType;
	}

	@Override
	public String getOsName() {
		return osName;
	}

	@Override
	public int getOsMajorVersion() {
		return osMajorVersion;
	}

	@Override
	public int getOsMinorVersion() {
		return osMinorVersion;
	}

	@Override
	public String getBrowserName() {
		return browserName;
	}

	@Override
	public int getBrowserMajorVersion() {
		return browserMajorVersion;
	}

	@Override
	public int getBrowserMinorVersion() {
		return browserMinorVersion;
	}

	@Override
	public Object getValue() {
		// The value matched by rules is the joined lower-cased string; for example device "Tab1",
		// type "Tablet", OS "OsA" 12.1 and browser "WebB" 99.0 give
		// "tab1:tablet:osa:12:1:webb:99:0".
		return toString();
	}

	/**
	 * Does nothing, since the parts are final and set only by the constructor.
	 */
	@Override
	public void setParsedComponentValue(Component component, ParsedObject parsedObject) {
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		// A component of another type, or a null one, gives null; the version parts are wrapped as
		// int values.
		if (component instanceof USERAGENT_COMPONENT) {
			switch ((USERAGENT_COMPONENT) component) {
			case DEVICE_NAME:
				return new ParsedObject(deviceName);
			case DEVICE_TYPE:
				return new ParsedObject(deviceType);
			case OS_NAME:
				return new ParsedObject(osName);
			case OS_MAJOR_VERSION:
				return new ParsedObject(osMajorVersion);
			case OS_MINOR_VERSION:
				return new ParsedObject(osMinorVersion);
			case BROWSER_NAME:
				return new ParsedObject(browserName);
			case BROWSER_MAJOR_VERSION:
				return new ParsedObject(browserMajorVersion);
			case BROWSER_MINOR_VERSION:
				return new ParsedObject(browserMinorVersion);
			default:
				break;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Useragent)) {
			return false;
		}
		Useragent other = (Useragent) obj;
		// Comparing the lower-cased strings makes names equal regardless of case: "WebB" and
		// "webb" with the same versions and other parts give equal agents.
		return toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		// Hashes the same lower-cased string that equals compares, so agents that are equal also
		// have equal hashes.
		return Objects.hash(toString());
	}

	/** The parts in the order of the rule reference: device:type:os:major:minor:browser:major:minor, in lower case */
	@Override
	public String toString() {
		return StringUtil.toLowerCase(deviceName + ":" + deviceType + ":" + osName + ":" + osMajorVersion + ":" + osMinorVersion + ":" + browserName + ":" + browserMajorVersion + ":" + browserMinorVersion);
	}
}
