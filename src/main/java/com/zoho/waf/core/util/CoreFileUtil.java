package com.zoho.waf.core.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Temporary files of the WAF: uploads being checked and request bodies too large to keep in memory.
 */
public final class CoreFileUtil {

	public static String TEMPDIR = System.getProperty("java.io.tmpdir");

	private static final String FILE_UPLOAD_DIR = "waf_fileupload";

	private CoreFileUtil() {
	}

	public static File getWAFFileUploadTempDirectory() {
		File directory = new File(TEMPDIR, FILE_UPLOAD_DIR);
		directory.mkdirs();
		return directory;
	}

	/** A new temporary file for a stream being processed */
	public static File getWAFStreamProcessingTempFile(String prefix) {
		try {
			return File.createTempFile(prefix, ".tmp", getWAFFileUploadTempDirectory());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
