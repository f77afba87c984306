/*
 * Copies an input stream to an output stream in 8192-byte chunks while counting bytes, and aborts
 * with an IOException once the running total passes the limit. Both streams are closed when read
 * ends, whether it succeeds or fails.
 */
package com.zoho.waf.util.stream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LimitInputStreamReader copies an InputStream to an OutputStream and fails once more than the limit has been read.
 * A limit of -1 means no limit.
 */
public class LimitInputStreamReader {
	
	private static final String LIMIT_EXCEEDED = "INPUT_STREAM_LENGTH_LIMIT_EXCEEDED";
	
	private InputStream stream;
	private OutputStream out;
	private long limit = -1;
	private long length = 0;

	public LimitInputStreamReader(InputStream is, OutputStream out, long limit) {
		this.stream= is;
		this.out= out;
		this.limit= limit;
	}
	
	public void read() throws IOException {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(stream);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
				length=length+len;
				// The check runs after the write, so up to one chunk past the limit may already be
				// in the output when it fails; a limit of 100 lets exactly 100 bytes through.
				if(isLimitExceeded()) {
					throw new IOException(LIMIT_EXCEEDED);
				}
			}
		} finally {
			if (in != null)
				in.close();
			if(out!= null)
				out.close();
		}
	}
	
	private boolean isLimitExceeded() {
		if(limit != -1 && length > limit) {
			return true;
		}
		return false;
	}
	
	public long getLength() {
		return length;
	}
	
	public OutputStream getOutput() {
		return out;
	}
	
}
