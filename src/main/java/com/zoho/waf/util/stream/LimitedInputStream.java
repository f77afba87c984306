/*
 * Wraps a stream and counts bytes as they pass through either read method, logging and throwing
 * once the count exceeds sizeMax; reading exactly sizeMax bytes succeeds.
 */
package com.zoho.waf.util.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LimitedInputStream throws an IOException once more than sizeMax bytes have been read.
 */
public class LimitedInputStream extends FilterInputStream {
	
	private static final Logger LOGGER = Logger.getLogger(LimitedInputStream.class.getName());
	
	private static final String LIMIT_EXCEEDED = "INPUT_STREAM_LENGTH_LIMIT_EXCEEDED";
	private final long sizeMax;
	private long size;
	
	public LimitedInputStream(InputStream inputStream, long sizeMax) {
		super(inputStream);
		this.sizeMax = sizeMax;
	}
	
	private void checkLimit() throws IOException {
		if(size > sizeMax) {
			LOGGER.log(Level.SEVERE, "Inputstream size exceeded the limit. Size: {0}, Limit: {1}", new Object[] {size, sizeMax});
			throw new IOException(LIMIT_EXCEEDED);
		}
	}
	
	@Override
	public int read() throws IOException {
		int res = super.read();
		if(res != -1) {
			size++;
			checkLimit();
		}
		return res;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int res = super.read(b, off, len);
		// End of stream (-1) and zero-length reads leave the count unchanged; the bytes that cross
		// the limit are already in b when the exception is thrown.
		if(res > 0) {
			size += res;
			checkLimit();
		}
		return res;
	}

}
