/*
 * Stand-in for Zoho's security framework's ZSecZipSanitizer (vendor zip validation, not available here): it extracts
 * a zip into a directory, refusing entries that would land outside it and zips beyond the rule's limits.
 */
package com.zoho.security.validator.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZSecZipSanitizer {

	private ZSecZipSanitizer() {
	}

	public static void extract(ZipSanitizerRule rule, File zipFile, File targetDirectory) {
		Path target = targetDirectory.toPath().toAbsolutePath().normalize();
		int entries = 0;
		long extracted = 0;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				Path destination = target.resolve(entry.getName()).normalize();
				if (!destination.startsWith(target)) {
					throw new SecurityException("Zip entry " + entry.getName() + " escapes " + target);
				}
				if (++entries > rule.getMaxEntries()) {
					throw new SecurityException("Zip has more than " + rule.getMaxEntries() + " entries");
				}
				if (entry.isDirectory()) {
					Files.createDirectories(destination);
					continue;
				}
				Files.createDirectories(destination.getParent());
				extracted += Files.copy(limited(zip, rule.getMaxExtractedSize() - extracted), destination);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static InputStream limited(InputStream in, long remaining) throws IOException {
		byte[] content = in.readNBytes((int) Math.min(Integer.MAX_VALUE, remaining + 1));
		if (content.length > remaining) {
			throw new SecurityException("Zip extracts to more than the allowed size");
		}
		return new java.io.ByteArrayInputStream(content);
	}
}
