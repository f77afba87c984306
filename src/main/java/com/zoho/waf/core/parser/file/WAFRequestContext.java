/*
 * Adapts an HttpRequestDefinition to commons-fileupload's UploadContext by forwarding encoding,
 * content type, length and body stream to the wrapped request, holding no state of its own.
 */
package com.zoho.waf.core.parser.file;

import com.zoho.waf.core.type.def.HttpRequestDefinition;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.UploadContext;

/**
 * The WAF request as commons-fileupload reads a multipart body from it.
 */
public class WAFRequestContext implements UploadContext {

	private final HttpRequestDefinition request;

	public WAFRequestContext(HttpRequestDefinition request) {
		this.request = request;
	}

	@Override
	public String getCharacterEncoding() {
		return request.getCharacterEncoding();
	}

	@Override
	public String getContentType() {
		return request.getContentType();
	}

	@Override
	@Deprecated
	public int getContentLength() {
		return request.getContentLength();
	}

	@Override
	public long contentLength() {
		// Both length methods report the request's getContentLength, so the deprecated int form
		// and the long form agree.
		return request.getContentLength();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return request.getInputStream();
	}
}
