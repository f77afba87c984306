/*
 * Stand-in for the Zoho framework's FileUtils (vendor-private, not available here).
 */
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	public static void copyFile(File source, File destination) throws IOException {
		Files.createDirectories(destination.toPath().getParent());
		Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}
}
