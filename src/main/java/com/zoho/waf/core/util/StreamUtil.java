package com.zoho.waf.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public final class StreamUtil {

	private StreamUtil() {
	}

	public static String convertInputStreamAsString(InputStream in, Charset charset) throws IOException {
		return IOUtils.toString(in, charset == null ? StandardCharsets.UTF_8 : charset);
	}

	/** The UTF-8 text of the stream without its leading and trailing white space; a read failure is unchecked */
	public static String convertInputStreamAsStringWithTrim(InputStream in) {
		try {
			return convertInputStreamAsString(in, StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Copies the stream through the buffer and returns the bytes copied; closes both streams when asked. */
	public static long copy(InputStream in, OutputStream out, boolean closeStreams, byte[] buffer) throws IOException {
		try {
			return IOUtils.copyLarge(in, out, buffer);
		} finally {
			if (closeStreams) {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		}
	}

	/** The charset parameter of a Content-Type header, or null */
	public static String getCharsetFromContentType(String contentType) {
		if (contentType == null) {
			return null;
		}
		for (String parameter : contentType.split(";")) {
			String[] nameValue = parameter.trim().split("=", 2);
			if (nameValue.length == 2 && "charset".equals(nameValue[0].trim().toLowerCase(Locale.ENGLISH))) {
				return nameValue[1].trim().replace("\"", "");
			}
		}
		return null;
	}
}
