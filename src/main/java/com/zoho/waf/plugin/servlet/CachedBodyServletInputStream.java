/*
 * Serves a body again as a servlet input stream. The source is either a byte array, which is also
 * kept so its text can be read back, or a caller-given stream with no in-memory copy. Reading,
 * availability checks and closing all go to that single stream.
 */
package com.zoho.waf.plugin.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * The request body the wrapper has read once, to be read again: from memory, or from the file it went to when large.
 */
public class CachedBodyServletInputStream extends ServletInputStream {

	private final InputStream cachedBody;
	private final byte[] inMemoryData;

	public CachedBodyServletInputStream(String body, String charEncoding) throws UnsupportedEncodingException {
		// Without an encoding, ISO-8859-1 is used, as in getInMemoryDataAsString, so the text read
		// back equals the text given.
		this(charEncoding != null ? body.getBytes(charEncoding) : body.getBytes(StandardCharsets.ISO_8859_1));
	}

	public CachedBodyServletInputStream(byte[] body) {
		this.inMemoryData = body;
		this.cachedBody = new ByteArrayInputStream(body);
	}

	public CachedBodyServletInputStream(InputStream fileBody) {
		// A null here marks the stream-backed case, and getInMemoryDataAsString then returns null.
		this.inMemoryData = null;
		this.cachedBody = fileBody;
	}

	/** The body as text when it is held in memory, else null */
	public String getInMemoryDataAsString(String charEncoding) throws UnsupportedEncodingException {
		if (inMemoryData == null) {
			return null;
		}
		return charEncoding != null ? new String(inMemoryData, charEncoding) : new String(inMemoryData, StandardCharsets.ISO_8859_1);
	}

	@Override
	public int read() throws IOException {
		return cachedBody.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return cachedBody.read(b, off, len);
	}

	@Override
	public boolean isFinished() {
		try {
			// Finished means available() is 0. For a ByteArrayInputStream that is exactly when
			// every byte has been read.
			return cachedBody.available() == 0;
		} catch (IOException e) {
			// If availability cannot be checked, the stream is reported as finished.
			return true;
		}
	}

	@Override
	public boolean isReady() {
		// Reads block on data that is already present, so the stream is always reported ready.
		return true;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		throw new UnsupportedOperationException("The cached body is read blocking");
	}

	@Override
	public void close() throws IOException {
		cachedBody.close();
	}
}
