/*
 * Stand-in for the Zoho framework's SevenZipUtils (vendor-private, not available here): it runs the 7z binary
 * (Debian's p7zip-full, /usr/bin/7z, or the system property 7z.path).
 */
package com.zoho.framework.utils.archive;

import java.io.File;
import java.io.IOException;

public class SevenZipUtils {

	public static String get7zPath() {
		return System.getProperty("7z.path", "/usr/bin/7z");
	}

	/** Extracts the archive into the directory and returns 7z's exit code (0 when it succeeded). */
	public static int unZip(File archive, File destination, String fileToExtract, String password) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(get7zPath(), "x", "-y", "-o" + destination.getAbsolutePath(), archive.getAbsolutePath());
		if (fileToExtract != null) {
			builder.command().add(fileToExtract);
		}
		if (password != null) {
			builder.command().add("-p" + password);
		}
		return builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}
}
