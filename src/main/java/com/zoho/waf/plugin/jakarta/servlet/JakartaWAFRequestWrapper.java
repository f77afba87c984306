/*
 * Wraps a Jakarta servlet request so that values set by the WAF validator (URI, method,
 * parameters, headers, body, response) replace the container's raw values when later code reads
 * the request. Parsed components are computed on demand through HttpRequestUtil and cached, while
 * validated values arrive through setValidatedComponentValue, which copies them into dedicated
 * fields that the servlet getters check first. The body is drained once from the container into a
 * DeferredFileOutputStream that holds up to 1 MiB in memory and spills to a temp file beyond that;
 * getInputStream then hands out fresh streams over that copy. Multipart file parts are written to
 * temp files and grouped by field name, and clean passes those files and the body buffer to
 * HttpRequestUtil. The wrapper also carries authentication state: principal, token, app API, a HIP
 * flag and sets of names marked as validated.
 */
package com.zoho.waf.plugin.jakarta.servlet;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.api.WAFAppAPI;
import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.SessionToken;
import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.auth.UserPrincipal;
import com.zoho.waf.api.auth.WAFPrincipal;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.util.CoreFileUtil;
import com.zoho.waf.core.util.StreamUtil;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.HttpMethod;
import com.zoho.waf.util.HttpRequestUtil;
import com.zoho.waf.util.MapUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.error.GeneralException;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.output.DeferredFileOutputStream;

/** WAF http request wrapper for jakarta servlet request.
 * <br>
 * This is used to parse the request components and validate the parameters, headers, cookies. 
 * <br>
 * This class has parameter level validation support.
 *
 **/
public class JakartaWAFRequestWrapper extends HttpServletRequestWrapper implements HttpAPIDefinition, AuthenticateAPI {

	private static final Logger LOGGER = Logger.getLogger(JakartaWAFRequestWrapper.class.getName());
	/**
	 * Cache of parsed request components, created on first use and filled lazily by
	 * getParsedComponentValue.
	 */
	private Map<Component,ParsedObject> parsedComponents;
	/**
	 * Records every HTTP component value passed to setValidatedComponentValue, keyed by that
	 * component.
	 */
	private Map<Component,Object> validatedComponents;
	/**
	 * When non-null, getURI returns this instead of the container's request URI.
	 */
	private String uri; 
	/**
	 * Written by both the METHOD component and setMethod; null means getMethod falls back to the
	 * container.
	 */
	private String method;
	
	/**
	 * headerMap holds either the validated headers or a copy built from the container;
	 * parameterMap holds validated or container parameters, depending on dispatch type.
	 */
	private Map<String,String[]> headerMap,parameterMap=null;
	/**
	 * Caches for the query and body maps; a validated map stored here takes precedence over a
	 * freshly parsed one because the getters only parse while the field is null.
	 */
	private Map<String,String[]> queryParameterMap=null,bodyParameterMap=null;
	private Map<String,List<FormDataDefinition>> partMap = null;

	/**
	 * Validated body; getInputStream casts it to String, so only String values can be replayed.
	 */
	private Object body;  // Request body
	private JakartaWAFResponseWrapper response; 
	
	/**
	 * Created by getOutputStream and holds the one copy of the container's body stream.
	 */
	private transient DeferredFileOutputStream dfos;
	/**
	 * Snapshot of the in-memory body bytes, taken once and reused by every later stream.
	 */
	private byte[] cachedContent =  null;
	
	private boolean tomcatParsing = false;
	
	/**
	 * 1024*1024 = 1,048,576 bytes; a body larger than this is kept in the temp file instead of
	 * memory.
	 */
	private int inMemoryThreshold = 1024*1024;

	private final String characterEncoding;
	/**
	 * Null when the request declares no encoding or an unsupported one.
	 */
	private final Charset charset;

	private Principal principal;
	
	private WAFAppHttpAPI associatedHttpAPI;

	/**
	 * Taken from a WAFPrincipal in setUserPrincipal; decides isWebHttpAPI.
	 */
	private Token authenticatedToken;

	/** Create WAFRequestWrapper
	 *  
	 * @param req Request
	 * 
	 */
	public JakartaWAFRequestWrapper(HttpServletRequest req){
		super(req);
		this.characterEncoding = req.getCharacterEncoding();
		
		// The null check must come first because Charset.isSupported rejects a null name with
		// IllegalArgumentException.
		if (this.characterEncoding != null && Charset.isSupported(this.characterEncoding)) {
			this.charset = Charset.forName(this.characterEncoding);
		}else {
			LOGGER.log(Level.WARNING, "Invalid request character encoding: {0}",this.characterEncoding);
			this.charset = null;
		}
	
	}
	
	/** Create WAFRequestWrapper
	 *  
	 * @param req Request
	 * @param resp response
	 */
	public JakartaWAFRequestWrapper(HttpServletRequest req, HttpServletResponse resp){
		this(req);
		this.response =  new JakartaWAFResponseWrapper(this, resp);
		// Registers the raw response as the RESPONSE parsed component, while getResponse returns
		// the wrapper built just above.
		setParsedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.RESPONSE, new ParsedObject(resp));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {
		if(parsedComponents==null){
			parsedComponents = new HashMap<>();
		}
		parsedComponents.put(component, componentValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		// Only HTTP request components are served; any other component yields null. A null from
		// HttpRequestUtil is stored but reads back as a miss, so it is recomputed on the next
		// call.
		if(component instanceof HttpRequestDefinition.HTTP_REQUEST_COMPONENT) {
			HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpComponent = (HttpRequestDefinition.HTTP_REQUEST_COMPONENT)component;
			if(parsedComponents==null){
				parsedComponents = new HashMap<>();
			}
			
			ParsedObject parsedComponentValue = parsedComponents.get(httpComponent);
			if(parsedComponentValue==null) {
				parsedComponentValue = HttpRequestUtil.getParsedComponentValue(httpComponent,this);
				parsedComponents.put(httpComponent, parsedComponentValue);
			}
			return parsedComponentValue;
		}
		return null;
	}
	
	/**
	 * Builds a new map from the container's headers on every call, keeping each value of a
	 * repeated header in order, and leaves the headerMap field untouched.
	 */
	private Map<String, String[]> getParsedHeaders() {
		final Enumeration<String> headerNames = super.getHeaderNames();
		Map<String,String[]> headerMap = new HashMap<>();
		while(headerNames.hasMoreElements()){
			List<String> headerValueList = new ArrayList<>();
			String headerName = headerNames.nextElement();
			Enumeration<String> headerValues = super.getHeaders(headerName);
			while(headerValues.hasMoreElements()){
				headerValueList.add(headerValues.nextElement());
			}
			headerMap.put(headerName, headerValueList.toArray(new String[headerValueList.size()]));
		}
		return headerMap;
	}
	
	private Map<String, List<FormDataDefinition>> getParsedMultipart() {
		if(partMap==null && !isBodyParsed) {
			isBodyParsed=true;
		}
		return partMap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setValidatedComponentValue(Component component, Object value) {		
		// Components that are not HTTP request components are ignored entirely and not recorded.
		if(component instanceof HttpRequestDefinition.HTTP_REQUEST_COMPONENT){
			HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpComponent = (HttpRequestDefinition.HTTP_REQUEST_COMPONENT) component;
			switch (httpComponent) {
				case URI:
					// The value may come as a StringDefinition or a plain String; any other type
					// fails the cast with ClassCastException.
					this.uri = value instanceof StringDefinition?(String)((StringDefinition)value).getValue():(String)value;
					break;

				case METHOD:
					this.method = value instanceof StringDefinition?(String)((StringDefinition)value).getValue():(String)value;
					break;

				case PARAM:
					setValidatedParameters(value);
					break;
					
				case QUERY_PARAM:
					setValidatedQueryParameters(value);
					break;
	
				case HEADER:
					setValidatedHeaders(value);
					break;
	
				case BODY_PARAM:
					setValidatedBodyParameters(value);
					break;
					
				case BODY:
					setValidatedRequestBody(value);
					break;
	
				case RESPONSE:
					// A RESPONSE value must be a JakartaWAFResponseWrapper, or the cast throws.
					this.response = (JakartaWAFResponseWrapper) value;					
					break;
	
				default:
					break;
			}
			// Recorded after the dedicated field is updated, for every HTTP component including
			// those the switch ignores.
			if(validatedComponents==null) {
				validatedComponents = new HashMap<>();
			}
			validatedComponents.put(httpComponent, value);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getValidatedComponentValue(Component component) {
		return HttpRequestUtil.getValidatedComponentValue(component, this);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFragment() {
		// Always null; the wrapped request offers no fragment.
		return null;

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getURI() {
		if (uri != null) {
			return uri;
		}
		return super.getRequestURI();
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPath() {
		// Combines servlet path and path info through HttpRequestUtil, ignoring any validated uri.
		return HttpRequestUtil.getPath(super.getServletPath(), super.getPathInfo());
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMethod() {
		if (method != null) {
			return method;
		}
		return super.getMethod();
	}
	
	
	/**
	 * Replaces the whole parameter map with the converted validated value; getParameterMap only
	 * uses it for REQUEST dispatch.
	 */
	public void setValidatedParameters(Object value){
		parameterMap = WAFCommonUtil.toMap(value);
	}
	
	public void setValidatedQueryParameters(Object value) {
		queryParameterMap =  WAFCommonUtil.toMap(value);
	}
	
	public void setValidatedBodyParameters(Object value) {
		bodyParameterMap = WAFCommonUtil.toMap(value);
	}
	
	/**
	 * Filled only by addValidatedQueryParam, separate from queryParameterMap, which
	 * setValidatedQueryParameters replaces.
	 */
	private Map<String,String[]> validatedQueryParameterMap = null;
	@Override
	public String getValidatedQueryParameter(String paramName) {
		if(validatedQueryParameterMap !=null) {
			String[] values = validatedQueryParameterMap.get(paramName);
			if(values!=null) {
				// Only the first stored value of the name is returned.
				return values[0];
			}
		}
		return null;
	}

	@Override
	public String[] getValidatedQueryParameters(String paramName) {
		if(validatedQueryParameterMap !=null) {
			return validatedQueryParameterMap.get(paramName);
		}	
		return null;
	}

	private Map<String,String[]> validatedBodyParameterMap = null;
	@Override
	public String getValidatedBodyParameter(String paramName) {
		if(validatedBodyParameterMap !=null) {
			String[] values = validatedBodyParameterMap.get(paramName);
			if(values!=null) {
				return values[0];
			}
		}
		return null;
	}

	@Override
	public String[] getValidatedBodyParameters(String paramName) {
		if(validatedBodyParameterMap !=null) {
			return validatedBodyParameterMap.get(paramName);
		}	
		return null;
	}

	/**
	 * The query map is searched before the body map, so a name present in both, e.g. id=1 in the
	 * query and id=2 in the body, returns "1".
	 */
	@Override
	public String getValidatedParameter(String paramName) {
		if(validatedQueryParameterMap !=null) {
			String[] values = validatedQueryParameterMap.get(paramName);
			if(values!=null) {
				return values[0];
			}
		}
		if(validatedBodyParameterMap !=null) {
			String[] values = validatedBodyParameterMap.get(paramName);
			if(values!=null) {
				return values[0];
			}
		}
		return null;
	}
	
	@Override
	public void addValidatedQueryParam(String paramName, String paramValue) {
		if(validatedQueryParameterMap == null) {
			validatedQueryParameterMap = new HashMap<>();
		}
		MapUtil.addToMap(validatedQueryParameterMap, paramName, paramValue);
	}

	@Override
	public void addValidatedBodyParam(String paramName, String paramValue) {
		if(validatedBodyParameterMap == null) {
			validatedBodyParameterMap = new HashMap<>();
		}
		MapUtil.addToMap(validatedBodyParameterMap, paramName, paramValue);
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String,String[]> getQueryParameterMap() {
		// Parsed once from the raw query string with the request's declared encoding, then cached.
		if(queryParameterMap==null){
			queryParameterMap = HttpRequestUtil.getQueryParameterMap(characterEncoding,super.getQueryString());
		}
		return queryParameterMap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String[]> getBodyParameterMap() {
		if (bodyParameterMap == null) {
			// Body parameters are derived from the query map and the full parameter map rather
			// than read from the body directly, so they follow whichever map getParameterMap
			// returns.
			bodyParameterMap = HttpRequestUtil.extractBodyParameters(getQueryParameterMap(), getParameterMap());
		}
		return this.bodyParameterMap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, String[]> getParameterMap() {
		// The stored map is returned only on a REQUEST dispatch and when non-empty. On FORWARD or
		// INCLUDE, or when it is empty, the container's parameters with empty values removed
		// overwrite the field, so validated values set earlier are lost for later calls too.
		if ( DispatcherType.REQUEST.equals(getDispatcherType()) &&
			 parameterMap != null && parameterMap.size()>0) {
			return parameterMap;
		}
		parameterMap = HttpRequestUtil.removeEmptyParameterValues(super.getParameterMap());
		return parameterMap;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getParameter(String name) {
		// Names absent from the map fall through to the container's own getParameter value.
		if(getParameterMap().containsKey(name)) {
			String[] values = getParameterMap().get(name);
			if(values!=null) {
				return values[0];
			}
		}
		
		return super.getParameter(name);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getParameterValues(String name) {
		// Unlike getParameter, there is no container fallback: an absent name gives null.
		return getParameterMap().get(name);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}
	
	public void setValidatedHeaders(Object value){
		headerMap = WAFCommonUtil.toMap(value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public  String getHeader(String name) {
		// The name is lowercased and then looked up ignoring case, because header names are stored
		// as the container or validator supplied them.
		if (name!= null) {
			name = StringUtil.toLowerCase(name);
		}
		Map<String, String[]> headers = getHeaderMap();
		if(headers!=null){
			String[] values = MapUtil.getIgnoreCase(headers, name);
			if (values != null) {
				return values[0];
			}
		}
		return null;
	}

	private Boolean isMultipartRequest = null;

	@Override
	public boolean isMultiPartRequest() {
		// Computed once. The test is a case-sensitive prefix match, so "multipart/form-data;
		// boundary=x" counts, but "Multipart/Form-Data" does not.
		if (this.isMultipartRequest == null) {
			String contentType = getContentType();
			if(contentType!=null && contentType.startsWith("multipart/form-data")) {
				this.isMultipartRequest = true;
			}else {
				this.isMultipartRequest = false;
			}
		}
		return this.isMultipartRequest;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public  Enumeration<String> getHeaderNames() {
		Map<String, String[]> headers = getHeaderMap();
		if(headers!=null){
			return Collections.enumeration(getHeaderMap().keySet());
		}
		return Collections.emptyEnumeration();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public   Enumeration<String> getHeaders(String headerName){
		if (headerName!= null) {
			headerName = StringUtil.toLowerCase(headerName);
		}
		Map<String, String[]> headers = getHeaderMap();
		if(headers!=null){
			String[] values = MapUtil.getIgnoreCase(headers, headerName);
			if(values!=null){
				return Collections.enumeration(Arrays.asList(values));
			}
		}
		return Collections.emptyEnumeration();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getContentType(){
		return super.getContentType();
	}
	
	private Map<String,String> cookies = null;
	/**
	 * {@inheritDoc}
	 */
	@Override
	public  Map<String,String> getAllCookies(){
		// Built once from the container's cookies; when two cookies share a name, the later one in
		// the array wins. A null cookie array gives an empty map.
		if(this.cookies==null){
			this.cookies = new HashMap<>();
			Cookie[] allCookies = getCookies();
			if(allCookies!=null){
				for (Cookie cookie : allCookies) {
					cookies.put(cookie.getName(), cookie.getValue());
				}
			}
		}
		return this.cookies;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public  String getCookie(String name){
		return getAllCookies().get(name);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public  Map<String,String[]> getHeaderMap() {
		// The container enumeration is checked before the cache, so a null from the container
		// yields a new empty map even when validated headers are stored. The enumeration is only
		// consumed when the cache is first built.
		Enumeration<String> e = super.getHeaderNames();
		if (e == null) {
			return new HashMap<>();
		}
		if (this.headerMap == null) {
			this.headerMap = new HashMap<>();
			while (e.hasMoreElements()) {
				String key = e.nextElement();
				Enumeration<String> values = super.getHeaders(key);
				if (values != null) {
					List<String> headerValues = new ArrayList<>();
					while (values.hasMoreElements()) {
						headerValues.add(values.nextElement().toString());
					}
					headerMap.put(key,headerValues.toArray(new String[0]));
				}
			}
		}
		return this.headerMap;
	}
	
	@Override
	public  String getRemoteAddr() {
		try {
			// Passes the container's address and this request to WAFAgentProxy.switchIP and
			// returns its result; if that throws WAFAgentException, it logs and returns the
			// container's address.
			return WAFAgentProxy.getInstance().switchIP(super.getRemoteAddr(), this) ;
		} catch (WAFAgentException e) {
			LOGGER.log(Level.SEVERE, "Proxy IP check and switching failed with exception : ", e);
			return super.getRemoteAddr();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getServerPort(){
		return super.getServerPort();
	}
	
	@SuppressWarnings("unchecked")
	public void setValidatedFileParts(Object validatedObject) {
		// Only a HashMap is accepted; any other value is ignored and partMap keeps its previous
		// value.
		if(validatedObject instanceof HashMap) {
			partMap = (HashMap<String, List<FormDataDefinition>>)validatedObject;
		}
	}
	
	/**
	 * Only parts with a file name are kept. Each is written to a new temp file and added to
	 * uploadedFiles under its field name. The absolute path is used because Part.write resolves
	 * relative names against the multipart location. part.delete then drops the container's own
	 * storage for the part.
	 */
	private void initBodyParts() throws ServletException, IOException, GeneralException {
		Collection<Part> parts = super.getParts();
		if(parts!=null) {
			for (Part part : parts) {
				JakartaWAFPartFormData wafPartFormData = new JakartaWAFPartFormData(part);
				if(wafPartFormData.getFileName()!=null) {
					File file = CoreFileUtil.getWAFStreamProcessingTempFile("WAF_");
					part.write(file.getAbsolutePath());
					part.delete();
					UploadedFileItem fileItem = new UploadedFileItem(wafPartFormData, file);
					addUploadedFile(wafPartFormData.getFieldName(), fileItem);
				}
			}
		}
	}

	private Map<String,List<UploadedFileItem>> uploadedFiles = null;
	@Override
	public Map<String,List<UploadedFileItem>> getUploadedFiles() throws GeneralException {
		// Parsing runs only for multipart requests while uploadedFiles is still null, so a
		// multipart request with no file parts reparses on every call. ServletException maps to
		// UNKNOWN_ERROR and IOException to IOEXCEPTION.
		if(isMultiPartRequest() && uploadedFiles == null) {
			try {
				initBodyParts();
			} catch (ServletException e) {
				LOGGER.log(Level.SEVERE, "Multipart parsing error", e);
				throw new GeneralException(GeneralErrorCode.UNKNOWN_ERROR, e);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Multipart parsing error", e);
				throw new GeneralException(GeneralErrorCode.IOEXCEPTION, e);
			}
		}
		return uploadedFiles;
	}
	
	/**
	 * Files are grouped per field name in the order they are added.
	 */
	@Override
	public void addUploadedFile(String fieldName, UploadedFileItem file) {		
		if(uploadedFiles==null) {
			uploadedFiles = new HashMap<>();
		}
		List<UploadedFileItem> fileList = uploadedFiles.get(fieldName);
		if(fileList==null) {
			fileList = new ArrayList<>();
			uploadedFiles.put(fieldName, fileList);
		}
		fileList.add(file);

	}
	@Override
	public void addBodyParam(String name, String value) {
		// The value also goes into the combined parameter map. If that map was still null, it then
		// holds only this name, so getParameterMap returns it instead of the container's
		// parameters.
		if(this.bodyParameterMap==null) {
			this.bodyParameterMap = new HashMap<>();
		}
		MapUtil.addToMap(this.bodyParameterMap,name, value);
		addParam(name, value);
	}
	
	private void addParam(String name, String value) {
		if(this.parameterMap==null) {
			this.parameterMap = new HashMap<>();
		}
		MapUtil.addToMap(this.parameterMap, name, value);
	}
	
	@Override
	public Map<String,List<FormDataDefinition>> getBodyParts() throws IOException {
		if(this.partMap!=null) {
			return this.partMap;
		}
		return null;
	}
	
	@Override
	public FormDataDefinition getBodyPart(String name) throws IOException {
		return null;
	}


	private boolean isBodyParsed = false;

	@Override
	public Object getRequestBody() throws IOException {
		isBodyParsed = true;
		ServletInputStream stream = null;

		// A missing content type or a form-urlencoded body yields null.
		if(getContentType()!=null && !getContentType().startsWith("application/x-www-form-urlencoded")) {
			try {
				stream = getInputStream();
				// The cast holds because getInputStream always creates dfos before returning a
				// JakartaCachedBodyServletInputStream. When the cached text is null, the stream
				// itself is returned.
				String cachedStr = ((JakartaCachedBodyServletInputStream) stream).getInMemoryDataAsString(getCharacterEncoding());
				if(cachedStr!=null) {
					return cachedStr;
				}else {
					return stream;
				}
				
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE,"IO Exception : {0}",e.getMessage());
				throw e;
			}
		}
		return stream;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ServletInputStream getInputStream() throws IOException {
		// A validated body, which must be a String, is served in place of the raw bytes.
		final Object body = getValidatedBody();
		if (body != null) {
			return new JakartaCachedBodyServletInputStream((String)body, getCharacterEncoding());
		}

		// The first call drains the container stream into dfos using an 8 KB buffer. Each call
		// then returns a new stream from the start of that copy, so the body can be read
		// repeatedly. A 2 KB JSON body stays in memory, while a 3 MB upload spills to the temp
		// file.
		if (this.dfos == null) {
			InputStream requestInputStream = super.getInputStream();
			StreamUtil.copy(requestInputStream, getOutputStream(),true,new byte[8192]);
		}
		return getCachedInputStream();
	}

	/**
	 * File-backed bodies are reopened with a new FileInputStream on each call. The container
	 * stream is returned only when dfos was never created.
	 */
	private ServletInputStream getCachedInputStream() throws IOException {
		if (this.dfos != null) {
			if (!isInMemory()) {
				return new JakartaCachedBodyServletInputStream(new FileInputStream(this.dfos.getFile()));
			} else {
				if (this.cachedContent == null) {
					this.cachedContent = this.dfos.getData();
				}
				return new JakartaCachedBodyServletInputStream(this.cachedContent);
			}
		}
		return super.getInputStream();
	}

	public OutputStream getOutputStream() {
		if (this.dfos == null) {
			// The temp file is only written once the in-memory threshold is exceeded; anything
			// written here is what getInputStream later replays.
			File outputFile = CoreFileUtil.getWAFStreamProcessingTempFile("wafupload");
			this.dfos = new DeferredFileOutputStream(this.inMemoryThreshold,  outputFile);
		}
		return this.dfos;
	}

	/**
	 * Needs dfos to exist unless cachedContent is set; otherwise it throws NullPointerException.
	 */
	public boolean isInMemory() {
		if (this.cachedContent != null) {
			return true;
		}
		return this.dfos.isInMemory();
	}
	
	public void setValidatedRequestBody(Object body) {
		this.body = body;
	}
	
	public Object getValidatedBody() {
		return this.body;
	}
	
	@Override
	public HttpResponseDefinition getResponse() {
		return this.response;
	}

	@Override
	public Object getValue() {
		return this;
	}
	
	@Override
	public void clean() {
		// Either argument may still be null when no files were uploaded or the body was never
		// read.
		HttpRequestUtil.cleanUpTempFiles(uploadedFiles, dfos);
	}
	
	@Override
	public boolean isAuthenticated() {
		// Always false, whatever principal has been set.
		return false;
	}
	
	@Override
	public void setUserPrincipal(Principal principal) {
		// A token is captured only from a WAFPrincipal; setting any other principal leaves the
		// previous token in place.
		this.principal = principal;
		if (principal instanceof WAFPrincipal) {
			WAFPrincipal wafPrincipal = (WAFPrincipal) principal;
			this.authenticatedToken = wafPrincipal.getToken();
		}
	}
	
	@Override
	public Principal getUserPrincipal() {
		if (this.principal == null) {
			return super.getUserPrincipal();
		}
		return this.principal;
	}

	@Override
	public WAFAppAPI getAppAPI() {
		return this.associatedHttpAPI;
	}

	@Override
	public void setAppAPI(WAFAppAPI appAPI) {
		this.associatedHttpAPI = (WAFAppHttpAPI) appAPI;
	}

	@Override
	public WAFPrincipal getRemoteUserPrincipal() {
		// Throws ClassCastException when the stored principal is not a WAFPrincipal.
		return (WAFPrincipal) this.principal;
	}
	
	@Override
	public boolean isWebHttpAPI() {
		// True only when the token taken from the principal is a SessionToken.
		if (this.authenticatedToken != null) {
			return this.authenticatedToken instanceof SessionToken;
		}
		return false;
	}

	@Override
	public long getContentLengthFromHeader() {
		// The int from the container is widened; it is -1 when the length is unknown or exceeds
		// Integer.MAX_VALUE.
		return super.getContentLength();
	}

	@Override
	public Token getAuthenticatedToken() {
		return this.authenticatedToken;
	}

	@Override
	public boolean isWriteAPI() {
		// Uses getMethod, so a validated or set method is honored. Every method except GET and
		// HEAD, including OPTIONS or a lowercase "get", counts as a write.
		return !(HttpMethod.GET.name().equals(this.getMethod()) || HttpMethod.HEAD.name().equals(this.getMethod()));
	}
	
	private boolean isHIPVerified;
	
	@Override
	public void setHIPVerified(boolean isHIPVerified) {
		this.isHIPVerified = isHIPVerified;
	}
	
	@Override
	public boolean isHIPVerified() {
		return this.isHIPVerified;
	}
	
	/**
	 * Names here are matched exactly and case-sensitively, unlike getHeader's case-insensitive
	 * lookup.
	 */
	private Set<String> validatedparam;
	@Override
	public void addValidatedParam(String paramName) {
		if(this.validatedparam==null) {
			validatedparam = new HashSet<>();
		}
		validatedparam.add(paramName);
	}
	
	@Override
	public boolean isValidatedParam(String paramName) {
		if(this.validatedparam==null) {
			return false;
		}
		return validatedparam.contains(paramName);
	}
	
	private Set<String> validatedHeader;
	@Override
	public void addValidatedHeader(String headerName) {
		if(this.validatedHeader==null) {
			validatedHeader = new HashSet<>();
		}
		validatedHeader.add(headerName);		
	}
	
	@Override
	public boolean isValidatedHeader(String headerName) {
		if(this.validatedHeader==null) {
			return false;
		}
		return validatedHeader.contains(headerName);
	}
	
	private Set<String> validatedCookie;
	@Override
	public void addValidatedCookie(String cookieName) {
		if(this.validatedCookie==null) {
			validatedCookie = new HashSet<>();
		}
		validatedCookie.add(cookieName);
		
	}
	
	@Override
	public boolean isValidatedCookie(String cookieName) {
		if(this.validatedCookie==null) {
			return false;
		}
		return validatedCookie.contains(cookieName);
	}
	
	@Override
	public void setMethod(String method) {
		// Shares its field with the METHOD component, so it changes getMethod and isWriteAPI.
		this.method = method;
		
	}

	@Override
	public boolean isUserAuthorized(String role) {
		// Roles come from a UserPrincipal when one is set; a null role list means not authorized.
		// Otherwise the container decides.
		if (!(this.principal instanceof UserPrincipal)) {
			return super.isUserInRole(role);
		}
		UserPrincipal userPrincipal = (UserPrincipal) this.principal;
		List<String> roles = userPrincipal.getRoles();
		return roles != null && roles.contains(role);
	}
	
	@Override
	public void setTraceId(String traceId) {
		// Stored as a request attribute on the wrapped request, so later getAttribute("trace_id")
		// calls see it.
		super.setAttribute("trace_id", traceId);
		
	}
	
	@Override
	public void setClientId(String clientId) {
		super.setAttribute("waf_client_id", clientId);
		
	}
	
}
