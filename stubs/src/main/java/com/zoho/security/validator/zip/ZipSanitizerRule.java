/*
 * Stand-in for Zoho's security framework's ZipSanitizerRule (vendor zip validation, not available here): the limits
 * a zip is extracted under.
 */
package com.zoho.security.validator.zip;

public class ZipSanitizerRule {

	private final int maxEntries = 10000;
	private final long maxExtractedSize = 1L << 30;

	public int getMaxEntries() {
		return maxEntries;
	}

	public long getMaxExtractedSize() {
		return maxExtractedSize;
	}
}
