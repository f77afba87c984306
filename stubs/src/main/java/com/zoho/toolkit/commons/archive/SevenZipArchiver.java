/*
 * Stand-in for the Zoho toolkit's SevenZipArchiver (vendor-private, not available here): it runs the 7z binary.
 */
package com.zoho.toolkit.commons.archive;

import java.io.IOException;
import java.nio.file.Path;

public class SevenZipArchiver {

	private final Path binary;

	SevenZipArchiver(Path binary) {
		this.binary = binary;
	}

	public void extract(SevenZipExtract extract) throws Exception {
		Process process = new ProcessBuilder(binary.toString(), "x", "-y", "-o" + extract.getDestination(), extract.getArchiveFile().toString())
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new IOException("7z exited with " + exitCode + ": " + output);
		}
	}
}
