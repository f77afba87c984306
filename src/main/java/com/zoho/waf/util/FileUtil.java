/*
 * Thin wrappers over commons-io. Text reading and writing always use UTF-8, whatever the
 * platform's default charset.
 */
package com.zoho.waf.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class FileUtil
{
	/**
	 * Read once when the class loads; later changes to user.home are not seen.
	 */
	public static final String USER_HOME = System.getProperty("user.home");

	private FileUtil()
	{
	}

	public static String getUserHomeDir()
	{
		return USER_HOME;
	}

	/** Deletes the directory with all in it; what cannot be deleted is left */
	public static void deleteDir(File dir)
	{
		FileUtils.deleteQuietly(dir);
	}

	/** The file's bytes; a file larger than maxBytes throws IllegalStateException. */
	public static byte[] readFile(File file, int maxBytes) throws IOException
	{
		// File.length() is 0 for a missing file, so a missing file passes this check and fails
		// when it is opened below.
		if(file.length() > maxBytes)
		{
			throw new IllegalStateException("File " + file + " is larger than " + maxBytes + " bytes");
		}
		// Try-with-resources closes the stream even when reading fails.
		try(InputStream in = Files.newInputStream(file.toPath()))
		{
			return IOUtils.toByteArray(in);
		}
	}

	public static void writeFile(File file, String data) throws IOException
	{
		// Replaces any existing content and creates missing parent directories.
		FileUtils.writeStringToFile(file, data, StandardCharsets.UTF_8);
	}

	public static String readFileAsString(File file) throws IOException
	{
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}
}
