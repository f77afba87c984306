/*
 * Wraps one HttpURLConnection request and response. Callers first fill query parameters, headers
 * and either a body or form body parameters, then call() opens the connection and writes any POST
 * or PUT body. After that, the response code, headers, stream and string are read lazily from the
 * same connection and cached in fields. Response reads depend on call() having run, because the
 * connection is only created there.
 */
package com.zoho.waf.agent.call;

import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.HttpUtil;
import com.zoho.waf.util.constant.CommonConstant;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.json.JSONFactory;
import com.zoho.waf.util.json.JacksonLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Http Call Abstraction - Simple Http Call
 */
public class HttpCall {
	
	private static final Logger LOGGER = Logger.getLogger( HttpCall.class.getName() );
	
	/**
	 * Used only to decode the response string. Request bodies are encoded with String.getBytes(),
	 * which uses the platform default charset.
	 */
	private Charset charset = CommonConstant.STD_CHARSET;
	
	private String url;
	protected HttpMethod method;
	
	protected Map<String, String> queryParams;
	protected Map<String, String> bodyParams; //content-type x-www-form-urlencoded
	protected Map<String, String> headers;
	protected Object body; //content other than x-www-form-urlencoded
	protected OutputStream os;
	
	/**
	 * Stays null until call() runs, so setConnectionTimeout and setReadTimeout may only be used
	 * after call().
	 */
	private HttpURLConnection connection = null;
	
	/**
	 * Fields below cache the response. A status of -1 means the response code has not been read
	 * yet.
	 */
	private int status = -1;
	private Map<String, List<String>> responseHeaders = null;
	private InputStream responseStream = null;
	private String response = null;
	
	protected HttpCall( String url, HttpMethod method ) {
		
		this.url = url;
		this.method = method;
	}
	
	public String getURL() {
		
		return this.url;
	}
	
	/**
	 * Always returns a builder. It is empty when no query parameters were added.
	 */
	private StringBuilder getQueryString() throws GeneralException {
		
		StringBuilder query = new StringBuilder();
		
		Map<String, String> queryParams = this.getQueryParams();
		if (queryParams != null) {
			queryParams.forEach( (name, value) -> appendQueryParam( query, name, value) );
		}
		
		return query;
	}
	
	/**
	 * Every parameter is prefixed with '&', so the first one follows '?' as "?&". Names and values
	 * are appended exactly as given, with no URL encoding.
	 */
	private final void appendQueryParam( StringBuilder query, String paramName, Object paramValue ) {
		
		query.append( '&' );
		query.append( paramName );
		query.append( '=' );
		query.append( paramValue );
	}
	
	public Map<String, String> getQueryParams() {
		
		return this.queryParams;
	}
	
	/**
	 * Creates the map on first use. Adding a name that already exists replaces its value.
	 * Iteration order is that of HashMap.
	 */
	public void addQueryParam( String name, String value ) {
		
		if (this.queryParams == null) {
			this.queryParams = new HashMap<>();
		}
		
		this.queryParams.put( name, value );
	}
	
	public void addHeader( String name, String value ) {
		
		if (this.headers == null) {
			this.headers = new HashMap<>();
		}
		
		this.headers.put( name, value );
	}
	
	public Map<String, String> getHeaders() {
		
		return this.headers;
	}
	
	public void addBodyParam( String name, String value ) {
		
		if (this.bodyParams == null) {
			this.bodyParams = new HashMap<>();
		}
		
		this.bodyParams.put( name, value );
	}
	
	public void setBodyParams( Map<String, String> bodyParams ) {
		
		this.bodyParams = bodyParams;
	}
	
	public void setBody( Object body ) {
		
		this.body = body;
	}
	
	/**
	 * Opens the connection, applies the method, timeouts and headers, and writes the body for POST
	 * or PUT. The request itself is sent once the body stream is written, or, for other methods,
	 * when the response is first read.
	 */
	protected void call() throws IOException, GeneralException {
		
		String connectionURL = this.getConnectionURL();
		this.connection = (HttpURLConnection) new URL( connectionURL ).openConnection();
		this.connection.setRequestMethod( this.method.name() );
		// Must come after openConnection, because setReadTimeout works on the connection field.
		// Both timeouts are in milliseconds, so each is 30 seconds.
		this.setReadTimeout( 30000 );
		this.connection.setConnectTimeout( 30000 );
		
		this.initHeaders();
		
		switch( this.method ) {
			case POST :
			case PUT :
				this.connection.setDoOutput( true );
				this.os = this.connection.getOutputStream();
				this.writeBody();
				break;
			default:
		}
	}
	
	private String getConnectionURL() throws GeneralException {
		
		StringBuilder urlBuilder  = new StringBuilder();
		urlBuilder.append( this.url );
		urlBuilder.append( '?' );
		
		urlBuilder.append( this.getQueryString() );
		
		return urlBuilder.toString();
	}
	
	private void initHeaders() {
		
		Map<String, String> headers = this.getHeaders();
		
		if (headers != null) {
			
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				
				this.connection.addRequestProperty( entry.getKey(), entry.getValue() );
			}
		}
	}
	
	/**
	 * Closes the output stream even if writing fails, so the connection can go on to read the
	 * response.
	 */
	private void writeBody() throws IOException, GeneralException {
		
		try {
			
			this.writeBody( this.os );
		}
		finally {
			
			this.os.close();	
		}
	}
	
	/**
	 * A non-null body takes precedence, and bodyParams are then ignored. A JSONArray is serialized
	 * through the Jackson mapper. Any other body is written as its toString() bytes. Form
	 * parameters are written as the string built by HttpUtil.constructParams.
	 */
	protected void writeBody( OutputStream os ) throws IOException, GeneralException {
		
		if (this.body != null) {
			
			if (this.body instanceof JSONArray) {
				
				JacksonLibrary.MAPPER.writeValue( os, this.body );
				os.flush();
			}
			else {
				
				os.write( this.body.toString().getBytes() );
				os.flush();
			}
		}
		else {
			
			if (this.bodyParams != null) {
				
				String bodyParamsAsString = HttpUtil.constructParams( this.bodyParams );
				os.write( bodyParamsAsString.getBytes() );
			}
		}
	}
	
	public void setConnectionTimeout( int timeout ) {
		
		this.connection.setConnectTimeout( timeout );
	}
	
	public void setReadTimeout( int timeout ) {
		
		this.connection.setReadTimeout( timeout );
	}
	
	public void setCharset( Charset charset ) {
		
		this.charset = charset;	
	}
	
	/**
	 * The first call reads the status from the connection. Later calls return the cached value.
	 */
	public int getResponseCode() throws IOException {
		
		if (this.status == -1) {
			this.status = this.connection.getResponseCode();
		}
		
		return this.status;
	}
	
	public Map<String, List<String>> getResponseHeaders() {
		
		if (this.responseHeaders == null) {
			this.responseHeaders = this.connection.getHeaderFields();
		}
		
		return this.responseHeaders;
	}
	
	public boolean isSuccess() throws IOException {
		
		return 200 == this.getResponseCode();
	}
	
	/**
	 * Reads the status and headers first so both are cached. For a non-200 status it logs the
	 * status and returns the error stream, which HttpURLConnection may give as null.
	 */
	public InputStream getResponseStream() throws IOException {
		
		if (this.status == -1) {
			this.getResponseCode();
		}
		
		if (this.responseHeaders == null) {
			this.getResponseHeaders();
		}
		
		if (200 == this.status) {
			this.responseStream = this.connection.getInputStream();
		}
		else {
			LOGGER.log( Level.SEVERE, "Http URL Connection is not successful. Status Code : {0}", this.status );
			this.responseStream = this.connection.getErrorStream();
		}
		
		return this.responseStream;
	}
	
	/**
	 * Fetches the stream only if the status is unread or no stream is cached. If the stream is
	 * null, the previously cached response (null at first) is returned.
	 */
	public String getResponse() throws IOException {
		
		if (this.status == -1 || this.responseStream == null) {
			this.getResponseStream();
		}
		
		if (this.responseStream != null) {
			this.response = StreamUtil.convertInputStreamAsString( this.responseStream, this.charset);
		}
		
		return this.response;
	}
	
	/**
	 * Reuses the cached response string, so the body is only read here when no string has been
	 * read yet.
	 */
	public JSONArray getResponseAsJSONArray() throws IOException {
		
		if (this.response == null) {
			this.getResponse();
		}
		
		if (this.response != null) {
			return JSONFactory.library().desJSONArray(this.response);
		}
		
		return null;
	}
	
	public JSONObject getResponseAsJSONObject() throws IOException {
		
		if (this.response == null) {
			this.getResponse();
		}
		
		if (this.response != null) {
			return JSONFactory.library().desJSONObject(this.response);
		}
		
		return null;
	}

}
