package com.zoho.waf.core.parser.useragent;

import java.util.regex.Pattern;

/**
 * Kinds of device, told from the device family that the User-Agent parser gives (in lower case).
 */
public enum DeviceType {

	SPIDER("spider", ".*(spider|bot|crawler).*"),
	TABLET("tablet", ".*(ipad|tablet|kindle|playbook|nexus (7|9|10)|sm-t\\d+|tab).*"),
	MOBILE("mobile", ".*(iphone|ipod|mobile|phone|pixel|sm-[agnsf]\\d+|redmi|oneplus).*"),
	;

	private final String key;
	private final Pattern pattern;

	DeviceType(String key, String pattern) {
		this.key = key;
		this.pattern = Pattern.compile(pattern);
	}

	public String getKey() {
		return key;
	}

	public static Pattern getPattern(DeviceType deviceType) {
		return deviceType.pattern;
	}
}
