/*
 * Stand-in for the Zoho toolkit's SevenZip (vendor-private, not available here).
 */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class SevenZip {

	public static SevenZipArchiver archiverBinary(Path binary) {
		return new SevenZipArchiver(binary);
	}

	public static SevenZipExtract.Builder extractBuilder() {
		return new SevenZipExtract.Builder();
	}
}
