/*
 * Wraps an HttpURLConnection so the rule engine can read its status, headers and body through
 * HttpResponseDefinition. The body stream is picked on the first getBody call and kept, unless
 * setBody(LimitedInputStream) has already put another stream in its place. Parsed component values
 * are cached per component in a map. Every method that would change or write the response throws
 * UnsupportedOperationException, and isCommitted reports true.
 */
package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.stream.LimitedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The response of an outbound HTTP connection as the rule engine sees it: status, headers and body. It is read,
 * not written.
 */
public class HttpURLConnectionResponse implements HttpResponseDefinition {

	private final HttpURLConnection connection;
	private final Map<Component, ParsedObject> parsedObjects = new HashMap<>();
	/**
	 * Stays null until the first getBody or setBody call; once set, getBody returns it without
	 * asking the connection again.
	 */
	private InputStream body;

	public HttpURLConnectionResponse(HttpURLConnection connection) {
		this.connection = connection;
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public int getStatusCode() throws IOException {
		return connection.getResponseCode();
	}

	public String getLocationHeader() {
		return connection.getHeaderField("Location");
	}

	@Override
	public int getStatus() {
		try {
			return getStatusCode();
		} catch (IOException e) {
			// The interface method cannot throw, so a status that can't be read becomes -1.
			return -1;
		}
	}

	@Override
	public InputStream getBody() throws IOException {
		if (body == null) {
			// At a status of 400 or more, HttpURLConnection.getInputStream throws, so the error
			// stream is read instead; getErrorStream can return null, and then body stays null and
			// is looked up again on the next call.
			body = getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		}
		return body;
	}

	/**
	 * Which overload runs depends on the argument's static type: an argument typed as
	 * LimitedInputStream lands here and replaces the stream, while one typed as Object goes to the
	 * overload that throws.
	 */
	public void setBody(LimitedInputStream body) {
		this.body = body;
	}

	@Override
	public void setBody(Object body) {
		throw new UnsupportedOperationException("The response of a connection is read only");
	}

	@Override
	public long getContentLength() {
		// -1 when the connection reports no length.
		return connection.getContentLengthLong();
	}

	@Override
	public String getContentType() {
		return connection.getContentType();
	}

	@Override
	public String getCharacterEncoding() {
		return StreamUtil.getCharsetFromContentType(connection.getContentType());
	}

	@Override
	public Map<String, String[]> getHeaders() {
		Map<String, String[]> headers = new HashMap<>();
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			// HttpURLConnection lists the status line under a null key, and it is not a header.
			if (header.getKey() != null) {
				headers.put(header.getKey(), header.getValue().toArray(new String[0]));
			}
		}
		return headers;
	}

	@Override
	public Object getValue() {
		return connection;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject parsedObject) {
		parsedObjects.put(component, parsedObject);
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		ParsedObject parsedObject = parsedObjects.get(component);
		// Only response components are computed and cached on a miss; for any other component that
		// was never set, the result is null.
		if (parsedObject == null && component instanceof HTTP_RESPONSE_COMPONENT) {
			parsedObject = new ParsedObject(getValidatedComponentValue(component));
			parsedObjects.put(component, parsedObject);
		}
		return parsedObject;
	}

	@Override
	public boolean isCommitted() {
		// The response has already been received, so nothing can be sent in its place.
		return true;
	}

	@Override
	public void setCommitted(boolean committed) {
		throw new UnsupportedOperationException("The response of a connection is read only");
	}

	@Override
	public void setContentType(String contentType) {
		throw new UnsupportedOperationException("The response of a connection is read only");
	}

	@Override
	public void setStatus(int status) {
		throw new UnsupportedOperationException("The response of a connection is read only");
	}

	@Override
	public void setHeader(String name, String value) {
		throw new UnsupportedOperationException("The response of a connection is read only");
	}

	@Override
	public void addHeader(String name, String value) {
		throw new UnsupportedOperationException("The response of a connection is read only");
	}

	@Override
	public PrintWriter getWriter() {
		throw new UnsupportedOperationException("The response of a connection is read only");
	}

	@Override
	public OutputStream getOutputStream() {
		throw new UnsupportedOperationException("The response of a connection is read only");
	}
}
