/*
 * Sends HTTP requests through java.net.HttpURLConnection with validation and policy checks around
 * every hop, following redirects itself instead of letting the connection do it. A constructor
 * parses and validates the URL and builds an initial GET request, which setters then shape before
 * openURLConnection runs. For each candidate proxy, openURLConnection loops: intercept and
 * validate the request, send it, intercept the response, then either return the connection or
 * build a new request for the redirect target. The request field always holds the most recent
 * request, so relative redirect resolution, response validation, the request getters and error
 * logging all see the latest hop.
 */
package com.zoho.waf.lib.urlconnection;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.DomainRule;
import com.zoho.waf.core.rule.HttpRequestRule;
import com.zoho.waf.core.rule.HttpResponseRule;
import com.zoho.waf.core.rule.IPRule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleSet;
import com.zoho.waf.core.rule.WAFDefaultRuleEngineManager;
import com.zoho.waf.core.rule.action.AllowAction;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.util.MultiPartFormData;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.lib.error.ResourceAccessErrorCode;
import com.zoho.waf.lib.error.ResourceAccessException;
import com.zoho.waf.lib.urlconnection.error.URLConnectionErrorCode;
import com.zoho.waf.lib.urlconnection.error.URLConnectionException;
import com.zoho.waf.lib.urlconnection.util.URLUtil;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.constant.CommonConstant;
import com.zoho.waf.util.stream.LimitedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

/**
 * Every failure from validation, parsing, resource access or I/O reaches callers of
 * openURLConnection as a URLConnectionException.
 */
public class URLConnectionWrapper {

	/**
	 * Log calls pass URLs through WAFCommonUtil.getMaskedUrl rather than writing them raw.
	 */
	private static final Logger LOGGER = Logger.getLogger(URLConnectionWrapper.class.getName());
	/**
	 * With the default of 5, up to five redirects are followed; a sixth redirect response ends in
	 * URL_REDIRECT_LIMIT_EXCEEEDED.
	 */
	private static final int DEFAULT_MAX_REDIRECTS = 5;
	/**
	 * sendRequest never copies a caller header with this name; it always sets the header to "true"
	 * on each outgoing connection.
	 */
	public static final String WAF_URL_WRAPPER = "WAF_URL_WRAPPER";
	
	/**
	 * Stays null unless WAFAgentProxy was already initialised when initialize ran; null turns off
	 * the HttpAccess hooks and the agent's proxy list.
	 */
	private WAFAgentProxy agentProxy;
    private HttpRequestRule requestRule;
	private HttpResponseRule responseRule;
    private boolean allowInternalHost = false;
    /**
     * -1 means no limit; any other value is checked against Content-Length and also bounds the
     * response body stream.
     */
    private long responseBodyLengthLimit = -1L;

    /* HttpURLConnection related fields */
    
	private HttpURLConnectionRequest request;
    private boolean doInput = true;
    private boolean doOutput = false;
    private long ifModifiedSince = 0;
    private boolean useCaches = true;
    private boolean defaultUseCaches = true;
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    /**
     * The -1 values in these three fields mean unset, so newConnection leaves the connection's
     * streaming mode alone.
     */
    private int chunkLength = -1;
    private int fixedContentLength = -1;
    private long fixedContentLengthLong = -1;
    private boolean instanceFollowRedirects = true;
    private int maxRedirects = DEFAULT_MAX_REDIRECTS;
    private boolean enablePostRedirect = false;

    /**
     * Holds the validated URL of the first request only; redirect targets live in the request
     * field.
     */
    protected URL url;
    /**
     * The raw string passed in by the caller, kept for log messages.
     */
    private String actualURL;
    /**
     * Once a redirect changes host or port this becomes true and is never set back to false, so
     * later hops also omit the credential headers.
     */
    private boolean isExcludeHeadersOnRedirect = false;
	/**
	 * A new instance is created per hop in interceptRequestTraffic, and after and error are called
	 * on it for the same hop.
	 */
	private HttpAccess httpAccess;
	
	/**
	 * Compared against lower-cased header names, so matching ignores case.
	 */
	private static final List<String> HEADERS_TO_EXCLUDE_ON_REDIRECT = Arrays.asList(
			"authorization",
      "cookie"
  );
	/**
	 * A proxy server at or above this fail count is marked inactive when the proxy list is built.
	 */
	private static final int MAX_FAIL_COUNT = 5;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms; an inactive proxy whose last failure is older than this is
	 * reset and tried again.
	 */
	private static final long RETRY_DURATION = 30 * 60 * 1000; 	// 30 mins

	
	public URLConnectionWrapper(String urlString) throws URLConnectionException {
		this(null, urlString, false);
	}
	
	public URLConnectionWrapper(String urlString, boolean allowInternalHost)
			throws URLConnectionException {
		this(null, urlString, allowInternalHost);
	}
	
	/**
	 * Parses urlString against context, with host checks governed by allowInternalHost, and then
	 * builds the initial GET request; a bad URL fails here, before any setter can run.
	 */
	public URLConnectionWrapper(URL context, String urlString, boolean allowInternalHost)
			throws URLConnectionException {
		// Boolean.valueOf always gives a non-null value, so the unboxing in the delegated
		// constructor cannot throw here.
		this(urlString, Boolean.valueOf(allowInternalHost));
		url = URLUtil.parseAndValidate(context, urlString, allowInternalHost);
		initialize();
	}

	protected URLConnectionWrapper(String actualURL, Boolean allowInternalHost) {
		this();
		this.allowInternalHost = allowInternalHost;
		this.actualURL = actualURL;
	}

	/**
	 * Rejects every subclass except one specific fully qualified class name by throwing
	 * IllegalAccessError; each constructor passes through here.
	 */
	protected URLConnectionWrapper() {
		if (!(this.getClass() == URLConnectionWrapper.class
				|| "com.zoho.security.api.wrapper.URLWrapper".equals(getClass().getName()))) {
			throw new IllegalAccessError("URL_WRAPPER_INHERITENCE_NOT_ALLOWED");
		}
	}

	/**
	 * The agent proxy is fetched only if already initialised; if initialisation was done but
	 * getInstance fails, construction aborts with POLICY_INITIALIZATION_FAILED.
	 */
	protected void initialize() throws URLConnectionException {
		if (WAFAgentProxy.isInstanceInitialised()) {
			try {
				agentProxy = WAFAgentProxy.getInstance();
			} catch (WAFAgentException e) {
				LOGGER.log(Level.SEVERE, "Agent proxy initialize failed.", e);
				throw new URLConnectionException(URLConnectionErrorCode.POLICY_INITIALIZATION_FAILED);
			}
		}
		// Also assigns the request field as a side effect, leaving a default GET request ready for
		// the setters.
		request = newHttpURLConnectionRequest(url);
	}
	
	public boolean isAgentProxyInitialize() {
		return agentProxy != null;
	}
	
	/**
	 * The rule validator runs first, so a request that breaks the rule is rejected before the
	 * agent hook records anything.
	 */
	private void interceptRequestTraffic(HttpURLConnectionRequest request)
			throws ValidationException, ParseException, RuleException, ResourceAccessException {
		if (requestRule != null) {
			Validator validator = requestRule.getRuleEngineManager().getValidatorInstance(requestRule, request);
			validator.validate();
		}
		
		if (isAgentProxyInitialize()) {
			httpAccess = new HttpAccess(request);
			httpAccess.before();
		}
	}
	
	/**
	 * Called after send but before redirect handling, so each intermediate redirect response is
	 * checked as well.
	 */
	private void interceptResponseTraffic(HttpURLConnectionResponse response)
			throws ValidationException, ParseException, IOException, URLConnectionException, RuleException, ResourceAccessException {
		// wrapping the response body to limit the body size
		if(responseBodyLengthLimit != -1L) {
			// Example: with a limit of 10 and a Content-Length of 50 the call fails at once; with
			// a Content-Length of -1 (unknown) it goes on to wrap the body instead.
			if(response.getContentLength() != -1 && response.getContentLength() > responseBodyLengthLimit) {
				LOGGER.log(Level.SEVERE, "Response body content length \"{0}\" is greater than configured limit \"{1}\"", new Object[]{response.getContentLength(),responseBodyLengthLimit});
				throw new URLConnectionException(URLConnectionErrorCode.RESPONSE_BODY_LENGTH_LIMIT_EXCEEDED);
			}
			InputStream responseBodyStream = response.getBody();
			if(responseBodyStream != null) {
				LimitedInputStream limitedResponseBodyStream = new LimitedInputStream(responseBodyStream, responseBodyLengthLimit);
				response.setBody(limitedResponseBodyStream);
			}
		}

		if (responseRule != null) {
			// Validated against the request field, which newHttpURLConnectionRequest has already
			// set to this hop's request.
			Validator validator = responseRule.getRuleEngineManager().getValidatorInstance(responseRule, request);
			validator.validate();
		}
		
		if (isAgentProxyInitialize()) {
			httpAccess.after(response);
		}
	}
	
	public HttpURLConnection openURLConnection() throws URLConnectionException {
		return openURLConnection(null);
	}
	
	/**
	 * Proxies are tried in the order getProxyServerList gives; an IOException moves to the next
	 * proxy, while every other failure is rethrown right away as a URLConnectionException.
	 */
	public HttpURLConnection openURLConnection(Proxy proxy)
			throws URLConnectionException {
		HttpURLConnectionRequest request = this.request;
		// Declared outside the proxy loop, so redirects followed through one proxy still count
		// after falling back to the next.
		int redirects = 0;
		List<WAFProxyServer> proxyServerList = getProxyServerList(proxy);
		Iterator<WAFProxyServer> itr = proxyServerList.iterator();
		while(itr.hasNext()) {
			WAFProxyServer proxyServer = itr.next();
			proxy = proxyServer.getProxy();
			try { 
				// The condition checks the old value before incrementing: with maxRedirects 0, a
				// single send happens and any redirect exceeds the limit.
				do {
					this.interceptRequestTraffic(request);
					
					HttpURLConnectionResponse response = this.send(request, proxy);
					
					this.interceptResponseTraffic(response);
					
					URL redirectURL = this.followRedirect(response);
					if (redirectURL == null) {
						// Also reached when followRedirect declines a redirect (following disabled
						// or protocol changed), so the caller gets the 3xx connection itself.
						return response.getConnection();
					}
					
					String redirectMethod;
					// A POST keeps its method across a redirect only when enablePostRedirect is
					// set; every other case becomes GET.
					if (HttpMethod.POST.name().equals(request.getMethod()) && enablePostRedirect) {
						redirectMethod = HttpMethod.POST.name();
					} else {
						redirectMethod = HttpMethod.GET.name();
					}
					// Replaces this.request too, so the redirect target is resolved against this
					// new URL on the next hop.
					request = this.newHttpURLConnectionRequest(request,
							redirectURL, redirectMethod);
				} while (redirects++ < maxRedirects);
				
				LOGGER.log(Level.SEVERE, "Redirect limit exceeded for this url : {0} & MaxRedirects : {1} ",
						new Object[] { WAFCommonUtil.getMaskedUrl(actualURL), maxRedirects });
				throw new URLConnectionException(
						URLConnectionErrorCode.URL_REDIRECT_LIMIT_EXCEEEDED);
			}
			catch (URLConnectionException secEx) {
				throw secEx;
			} catch (ParseException ex) {
				throw new URLConnectionException(
						URLConnectionErrorCode.URL_PARSING_FAILED, ex);
			} catch (RuleException | ValidationException ex) {
				// The validation result is logged only for a validation-action error whose cause
				// is an invalid-input ValidationException; any such exception still becomes
				// URL_VALIDATION_FAILED.
				if (ex.getErrorCode() == ValidatorErrorCode.ERROR_VALIDATION_ACTION && ex.getCause() instanceof ValidationException) {
					ValidationException cause = (ValidationException) ex.getCause();
					if (cause.getErrorCode() == ValidatorErrorCode.ERROR_INVALID_INPUT) {
						LOGGER.log(Level.SEVERE, "Http URL Connection Validation Failed. Validation Result: {0}", cause.getValidationResult());
					}
				}
				
				throw new URLConnectionException(URLConnectionErrorCode.URL_VALIDATION_FAILED, ex);
			} catch (ResourceAccessException e) {
				if (e.getErrorCode() == ResourceAccessErrorCode.RESOURCE_PARSING_FAILED) {
					throw new URLConnectionException(URLConnectionErrorCode.URL_PARSING_FAILED, e);
				}
				else if (e.getErrorCode() == ResourceAccessErrorCode.RESOURCE_ACCESS_VALIDATION_FAILED) {
					throw new URLConnectionException(URLConnectionErrorCode.URL_VALIDATION_FAILED, e);
				}
				else {
					throw new URLConnectionException(URLConnectionErrorCode.URL_RESOURCE_ACCESS_FAILED, e);
				}
			} catch (IOException ex) {
				
				// Falling back needs another proxy left; an SSLException or a failure on the last
				// proxy goes straight to handleIOException, which throws.
				if (itr.hasNext() && !(ex instanceof SSLException)) {
					// An https tunnel failure through a proxy is not retried on other proxies:
					// handleIOException throws from inside this branch.
					if ("https".equalsIgnoreCase(this.request.getScheme())) {
						String errorMessage = ex.getMessage();
						if (errorMessage != null
								&& errorMessage.startsWith("Unable to tunnel through proxy")) {
							handleIOException(ex);
						}
					}
					
					LOGGER.log(Level.INFO, "Cannot connect to proxy server : {0}, Error : {1}", new Object[] {proxy, ex.getMessage()});
					
					// update is called only while the fail count is below MAX_FAIL_COUNT.
					if (proxyServer.getFailCount() < MAX_FAIL_COUNT) {
						proxyServer.update();
					}
					continue;
				}
				
				handleIOException(ex);
			}
		}
		
		// Reached only when the proxy list is empty, as with an explicit proxy of null and an
		// empty agent list; the last proxy's IOException always throws.
		return null;
	}

    /**
     * Sets the field as well as returning the new request.
     */
    private HttpURLConnectionRequest newHttpURLConnectionRequest(URL url) throws URLConnectionException {
    	request = new HttpURLConnectionRequest();
    	request.setURL(url);
    	request.setMethod(HttpMethod.GET.name());
		return request;
	}
    
    /**
     * Builds the next hop's request from the previous one, with the given URL and method, and
     * stores it in the request field.
     */
    private HttpURLConnectionRequest newHttpURLConnectionRequest(HttpURLConnectionRequest requestContext, URL url, String method) throws URLConnectionException, IOException {
    	request = new HttpURLConnectionRequest(requestContext, url, method);
		return request;
	}

	/**
	 * Protected so the permitted subclass can supply a different marker header name.
	 */
	protected String getWAFUrlWrapperHeaderName() {
		return WAF_URL_WRAPPER;
	}

	
	private HttpURLConnectionResponse send(HttpURLConnectionRequest request, Proxy proxy) throws IOException {
		HttpURLConnection connection = newConnection(request.getConnectionURL(), proxy);
		sendRequest(connection, request);
		HttpURLConnectionResponse response = new HttpURLConnectionResponse(connection);
		return response;
	}
	
	/**
	 * Automatic redirects are turned off so that openURLConnection can validate each Location and
	 * apply its own limit, method and header rules.
	 */
	private HttpURLConnection newConnection(URL url, Proxy proxy) throws IOException {
		// A null proxy uses the JVM's default connection selection; otherwise the connection goes
		// through the given proxy.
		HttpURLConnection connection = proxy != null ? (HttpURLConnection) url.openConnection(proxy) : (HttpURLConnection) url.openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoInput(doInput);
		connection.setDoOutput(doOutput);
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		connection.setUseCaches(useCaches);
		connection.setIfModifiedSince(ifModifiedSince);
		connection.setDefaultUseCaches(defaultUseCaches);
		if (fixedContentLength != -1) {
			connection.setFixedLengthStreamingMode(fixedContentLength);
		}
		if (fixedContentLengthLong != -1L) {
			connection.setFixedLengthStreamingMode(fixedContentLengthLong);
		}
		if (chunkLength != -1) {
			connection.setChunkedStreamingMode(chunkLength);
		}
		return connection;
	}

	/**
	 * Headers are applied before the body is written, since request properties cannot change once
	 * the output stream is open.
	 */
	private void sendRequest(HttpURLConnection connection,
			HttpURLConnectionRequest request) throws IOException {
		connection.setRequestMethod(request.getMethod());
		if (request.getHeaderMap() != null) {
			for (Map.Entry<String, String[]> headerEntry : request.getHeaderMap().entrySet()) {
				// A header is copied when the credential filter is off or the name is not
				// Authorization/Cookie, when it is not the marker header, and when it has at least
				// one value.
				if ((!isExcludeHeadersOnRedirect || !HEADERS_TO_EXCLUDE_ON_REDIRECT.contains(headerEntry.getKey().toLowerCase())) && !headerEntry.getKey().equalsIgnoreCase(getWAFUrlWrapperHeaderName()) && headerEntry.getValue().length > 0) {
					// Only the first value of each header array is sent; extra values are dropped.
					connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue()[0]);
				}
			}
		}
		
		connection.setRequestProperty(getWAFUrlWrapperHeaderName(), "true");
		
		if(HttpMethod.POST.name().equals(request.getMethod()) || HttpMethod.PUT.name().equals(request.getMethod())) {
			// Output is opened for POST or PUT only, and only with a body or multipart data; a
			// byte[] body wins over multipart data.
			if(request.getRequestBody() != null || request.getMultiPartFormData() != null) {
				connection.setDoOutput(true);
				OutputStream outputStream = connection.getOutputStream();
				Object body = request.getRequestBody();
				if (body instanceof byte[]) {
					outputStream.write((byte[]) body);
					outputStream.flush();
					// The byte[] stream is closed here; the multipart branch leaves closing to
					// MultiPartFormData.write or to the connection.
					outputStream.close();
				}
				else if(request.getMultiPartFormData() != null) {
					MultiPartFormData multiPartFormData = request.getMultiPartFormData();
					multiPartFormData.write(outputStream);
				}
			}
		}
		else {
			// Methods other than POST and PUT connect here without writing a body.
			connection.connect();
		}
	}
	
	/**
	 * These request accessors act on the current request: the initial one before
	 * openURLConnection, the last hop's one after it.
	 */
	public void setRequestParameters(Map<String, String[]> parameters) {
		request.setParameterMap(parameters);
	}
	
	/**
	 * Returns the request's URI as reported by HttpURLConnectionRequest.getURI.
	 */
	public String getPath() {
		return request.getURI();
	}

	public void setRequestHeader(String name, String[] values) {
		request.addHeader(name, values);
	}

	/**
	 * Each entry goes through setRequestHeader, and so through HttpURLConnectionRequest.addHeader.
	 */
	public void setRequestHeaders(Map<String, String[]> headers) {
		for (Map.Entry<String, String[]> header : headers.entrySet()) {
			setRequestHeader(header.getKey(), header.getValue());
		}
	}

	public void addRequestHeader(String name, String value) {
		request.addHeader(name, value);
	}

	public Map<String, String[]> getRequestHeaders() {
		return request.getHeaderMap();
	}

	public void setRequestBody(byte[] bytes) {
		request.setRequestBody((Object) bytes);
	}

	public void setRequestBody(String body) {
		// Encodes the string with CommonConstant.STD_CHARSET and stores it as a byte[], the only
		// body type sendRequest writes directly.
		setRequestBody(body.getBytes(CommonConstant.STD_CHARSET));
	}

	/**
	 * An IOException from the request is swallowed and shown as null, just as for no body.
	 */
	public Object getRequestBody() {
		try {
			return request.getRequestBody();
		} catch (IOException e) {
			return null;
		}
	}

	public void setRequestBodyParts(Map<String, List<FormDataDefinition>> bodyParts) {
		request.setBodyParts(bodyParts);
	}

	public void addRequestBodyParts(String fieldName, List<FormDataDefinition> formData) {
		request.addBodyParts(fieldName, formData);
	}

	public Map<String, List<FormDataDefinition>> getRequestBodyParts() {
		return request.getBodyParts();
	}
	
	/**
	 * Returns null when redirects are off, the status is not a redirect, there is no Location, or
	 * the protocol would change; otherwise the validated target URL.
	 */
	private URL followRedirect(HttpURLConnectionResponse response) throws IOException, URLConnectionException {
		if (!instanceFollowRedirectsAllowed()) {
			return null;
		}
		
		String redirectStr = getRedirectLocation(response);
		if (redirectStr != null) {
			return parseAndValidateRedirectURL(redirectStr);
		}
		return null;
	}

	private String getRedirectLocation(HttpURLConnectionResponse response) throws IOException {
		int statusCode = response.getStatusCode();
		// Statuses 300, 301, 302, 303, 305 and 307 count as redirects; 304, 306, every value below
		// 300 and every value above 307 (308 included) do not.
		if (statusCode < 300 || statusCode > 307 || statusCode == 306 || statusCode == 304) {
			return null;
		}
		return response.getLocationHeader();
	}
	
	protected boolean instanceFollowRedirectsAllowed() {
		return instanceFollowRedirects;
	}
	
	/**
	 * Absolute http(s) locations are parsed alone; anything else is resolved against the current
	 * connection URL; in both cases allowInternalHost applies.
	 */
	protected URL parseAndValidateRedirectURL(String redirectStr) throws URLConnectionException {
		URL redirectURL;
		if (redirectStr.startsWith("http://") || redirectStr.startsWith("https://")) {
			redirectURL = URLUtil.parseAndValidate(null, redirectStr, allowInternalHost);
		}
		else {
			redirectURL = URLUtil.parseAndValidate(request.getConnectionURL(), redirectStr, allowInternalHost);
		}
			
		// Example: an http to https redirect fails the protocol check, so null comes back and the
		// redirect is not followed.
		if (isValidRedirectProtocol(request.getConnectionURL().getProtocol(), redirectURL.getProtocol())) {
			if (!request.getConnectionURL().getHost().equalsIgnoreCase(redirectURL.getHost()) || request.getConnectionURL().getPort() != redirectURL.getPort()) {
				isExcludeHeadersOnRedirect = true;
			}
			
			return redirectURL;
		}
		else {
			return null;	// don't follow redirect
		}
	}

	/**
	 * Protected so the permitted subclass can relax the same-protocol rule.
	 */
	protected boolean isValidRedirectProtocol(String protocol, String redirectProtocol) {
		return protocol.equalsIgnoreCase(redirectProtocol);
	}

	/**
	 * Always throws: any agent error-report failure becomes URL_RESOURCE_ACCESS_FAILED, otherwise
	 * URL_CONNECTION_FAILED with the IOException as its cause.
	 */
	protected void handleIOException(IOException ex) throws URLConnectionException {
		if (isAgentProxyInitialize()) {
			try {
				// httpAccess was set up in interceptRequestTraffic before send, so it exists
				// whenever the agent is initialised.
				httpAccess.error(ex.getMessage());
			} catch (ResourceAccessException e) {
				throw new URLConnectionException(URLConnectionErrorCode.URL_RESOURCE_ACCESS_FAILED, e);
			}
		}
		
		LOGGER.log(Level.SEVERE, "URLWrapper Error :: Unable to make connection to the URL : {0}, Actual URL : {1}, Exception Message : {2}", new Object[] {WAFCommonUtil.getMaskedUrl(request.getConnectionURL().toString()), WAFCommonUtil.getMaskedUrl(actualURL), ex.getMessage()});
		URLConnectionException secEx = new URLConnectionException(URLConnectionErrorCode.URL_CONNECTION_FAILED);
		secEx.initCause(ex);
		throw secEx;
	}
	
	/* Getters & Setters */
	
	public void setRequestRule(HttpRequestRule requestRule) {
		this.requestRule = requestRule;
	}
	public void setResponseRule(HttpResponseRule responseRule) {
		this.responseRule = responseRule;
	}
	
	/**
	 * Must be set before openURLConnection; -1 turns the limit off.
	 */
	public void setResponseBodyLengthLimit(long bodyLengthLimit) {
		this.responseBodyLengthLimit = bodyLengthLimit;
	}
	public long getResponseBodyLengthLimit() {
		return this.responseBodyLengthLimit;
	}
	
	public String getActualURL() {
		return actualURL;
	}
	public boolean isAllowInternalHost() {
		return allowInternalHost;
	}
	public String getRequestMethod() {
		return request.getMethod();
	}

	public int getMaxRedirects() {
		return this.maxRedirects;
	}

	/**
	 * The limit counts followed redirects, not total requests: a value of n allows up to n + 1
	 * sends.
	 */
	public void setMaxRedirects(int maxRedirects) {
		this.maxRedirects = maxRedirects;
	}

	public boolean getDoInput() {
		return this.doInput;
	}

	public void setDoInput(boolean doInput) {
		this.doInput = doInput;
	}

	public boolean getDoOutput() {
		return this.doOutput;
	}

	public void setDoOutput(boolean doOutput) {
		this.doOutput = doOutput;
	}

	public long getIfModifiedSince() {
		return this.ifModifiedSince;
	}

	public void setIfModifiedSince(long ifModifiedSince) {
		this.ifModifiedSince = ifModifiedSince;
	}

	public boolean getUseCaches() {
		return this.useCaches;
	}

	public void setUseCaches(boolean useCaches) {
		this.useCaches = useCaches;
	}

	public boolean getDefaultUseCaches() {
		return this.defaultUseCaches;
	}

	public void setDefaultUseCaches(boolean defaultUseCaches) {
		this.defaultUseCaches = defaultUseCaches;
	}

	public int getConnectTimeout() {
		return this.connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return this.readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * A value other than -1 is applied to each new connection by newConnection.
	 */
	public void setChunkedStreamingMode(int chunkLen) {
		this.chunkLength = chunkLen;
	}

	public void setFixedLengthStreamingMode(int contentLength) {
		this.fixedContentLength = contentLength;
	}

	/**
	 * Applied after the int variant in newConnection, so it is the later of the two calls when
	 * both are set.
	 */
	public void setFixedLengthStreamingMode(long contentLength) {
	    this.fixedContentLengthLong = contentLength;
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		this.instanceFollowRedirects = followRedirects;
	}

	public boolean getInstanceFollowRedirects() {
		return this.instanceFollowRedirects;
	}
	
	public void setEnablePostRedirection(boolean enablePostRedirect) {
		this.enablePostRedirect = enablePostRedirect;
	}

	public boolean isEnabledPostRedirection() {
		return this.enablePostRedirect;
	}

	public void setRequestMethod(String method) {
        request.setMethod(method);
    }
	
	/**
	 * With an explicit proxy only that one is used; otherwise the agent's servers are ordered
	 * active or newly retried first, then those still cooling down; with no agent list, a single
	 * default WAFProxyServer.
	 */
	private List<WAFProxyServer> getProxyServerList(Proxy instProxy) {
		List<WAFProxyServer> proxyServerList = new ArrayList<>();
		
		if (instProxy != null) {
			WAFProxyServer proxyServer = new WAFProxyServer(instProxy);
			proxyServerList.add(proxyServer);
		}
		else if (agentProxy != null && agentProxy.getHttpProxyServerList() != null) {
			List<WAFProxyServer> inActiveProxyServerList = new ArrayList<>();
			
			for (WAFProxyServer proxyServer : agentProxy.getHttpProxyServerList()) {
				// Marking happens while building the list, so a server that reached the limit
				// during an earlier call is taken out of rotation on this one.
				if (proxyServer.getFailCount() >= MAX_FAIL_COUNT) {
					LOGGER.log(Level.INFO, "Proxy server : {0} is marked down ", proxyServer.getProxy());
					proxyServer.markAsInActive();
				}
				
				if (proxyServer.isActive()) {
					proxyServerList.add(proxyServer);
				}
				else if ((System.currentTimeMillis() - proxyServer.getFailureTime()) > RETRY_DURATION) {
					LOGGER.log(Level.INFO, "Going to retry proxy server : {0}", proxyServer.getProxy());
					proxyServer.reset();
					proxyServerList.add(proxyServer);
				}
				else {
					inActiveProxyServerList.add(proxyServer);
				}
			}
			
			if (inActiveProxyServerList.size() > 0) {
				// Cooling-down servers stay in the list as a last resort, after every active and
				// retried server.
				proxyServerList.addAll(inActiveProxyServerList);
			}
		}
		else {
			// A default WAFProxyServer gives one attempt; if its proxy is null, newConnection
			// opens the connection without a proxy.
			proxyServerList.add(new WAFProxyServer());
		}

		return proxyServerList;
	}


	/**
	 * Sample run: allows internal hosts and sets a 10-byte response limit before opening the
	 * connection.
	 */
	public static void main(String[] args)
			throws URLConnectionException, WAFAgentException, IOException,
			RuleException {

		URLConnectionWrapper urlWrapper = new URLConnectionWrapper(
				"http://devhost.example:8000/test.txt", true);
		urlWrapper.setResponseBodyLengthLimit(10);
		urlWrapper.openURLConnection();
	}

	/**
	 * Builds a request rule that ORs a domain rule and an IP rule, both with operator HAS and
	 * internal set to false, and uses the allow action.
	 */
	private static HttpRequestRule createRequestRule() throws RuleException {
		WAFDefaultRuleEngineManager ruleEngineManager = WAFDefaultRuleEngineManager.getInstance();
		HttpRequestRule.Builder requestRuleBuilder = new HttpRequestRule.Builder(ruleEngineManager);
		RuleSet.Builder domainRuleBuilder = new RuleSet.Builder(ruleEngineManager, LogicalOperator.OR);
		domainRuleBuilder.append(
				new DomainRule.Builder(ruleEngineManager)
				.operator(OPERATOR.HAS)
				.internal(false)
				.build()
				);
		domainRuleBuilder.append(
				new IPRule.Builder(ruleEngineManager)
				.operator(OPERATOR.HAS)
				.internal(false)
				.build()
				);
		
		requestRuleBuilder.domain(domainRuleBuilder.build());
		
		return requestRuleBuilder.action(AllowAction.ALLOW_ACTION).build();
	}
}
