/*
 * Adapts a java.net.URL to the WAF's HttpRequest, reading server name, port, path, query and
 * scheme straight from the URL. The public constructors parse the URL through URLUtil and accept
 * only HTTP schemes. The package-private copy constructor skips that scheme check. It sets a new
 * URL and copies the method, headers and body from an earlier request.
 */
package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.core.http.HttpRequest;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.lib.urlconnection.util.URLUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Map;

public class HttpURLConnectionRequest extends HttpRequest {

	private URL url;
	
	/**
	 * Leaves url null, so every URL-based getter throws NullPointerException until setURL is
	 * called.
	 */
	HttpURLConnectionRequest() throws URLConnectionException {
		// Intentionally blank
	}

	public HttpURLConnectionRequest(String url) throws URLConnectionException{
		this(URLUtil.parse(url));
	}
	
	public HttpURLConnectionRequest(URL context, String urlString) throws URLConnectionException{
		this(URLUtil.parse(context,urlString));
	}
	
	public HttpURLConnectionRequest(URL url) throws URLConnectionException{
		URLUtil.validateHttpScheme(url);
		this.url = url;
	}
	
	HttpURLConnectionRequest(HttpURLConnectionRequest requestContext, URL url, String method) throws URLConnectionException, IOException {
		setURL(url);
		if(requestContext != null) {
			// An explicit method wins, and only a null one is taken from the context. With no
			// context either, the method is set to null.
			if(method == null) {
				method = requestContext.getMethod();
			}
			Map<String, String[]> headerMap = requestContext.getHeaderMap();
			for (Map.Entry<String, String[]> headerEntry : headerMap.entrySet()) {
				addHeader(headerEntry.getKey(), headerEntry.getValue());
			}
			setRequestBody(requestContext.getRequestBody());
		}
		setMethod(method);
	}
	
	void setURL(URL url){
		this.url = url;
	}
	
	public URL getConnectionURL(){
		return url;
	}
	
	@Override
	public String getURL() {
		return url.toString();
	}

	@Override
	public String getURI() {
		return url.getPath();
	}

	@Override
	public String getQueryString() {
		return url.getQuery();
	}

	@Override
	public String getServerName() {
		return url.getHost();
	}
	
	@Override
	public int getServerPort() {
		return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
	}

	public void setRequestBody(byte[] bytes) throws UnsupportedEncodingException {
		// Bytes are decoded with the request's own encoding, falling back to DEFAULT_BODY_CHARSET.
		// An unknown encoding name throws UnsupportedEncodingException.
		String characterEncoding = this.getCharacterEncoding();
		if(characterEncoding == null) {
			characterEncoding = DEFAULT_BODY_CHARSET.name();
		}
		super.setRequestBody(new String(bytes,characterEncoding));
	}
	
	@Override
	public String getScheme() {
		return url.getProtocol();
	}

	@Override
	public String getFragment() {
		// Always null, so a URL fragment is never reported even when present.
		return null;
	}

	@Override
	public Object getValue() {
		return null;
	}
}
