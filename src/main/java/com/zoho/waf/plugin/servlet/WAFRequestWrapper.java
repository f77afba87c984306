/*
 * Wraps a servlet request so a firewall pipeline can parse and validate its parts and then serve
 * the validated values in place of the raw ones. Validators hand results to
 * setValidatedComponentValue, which routes each HTTP component into fields that the overridden
 * servlet getters prefer over the container's values. Parsed components, headers, cookies, query
 * parameters, multipart state and uploaded files are computed on first use and cached in fields.
 * The body is copied once into a DeferredFileOutputStream that stays in memory up to 1 MiB and
 * spills to a temp file beyond that, so it can be read more than once; clean passes uploaded files
 * and that stream to HttpRequestUtil. Principal, token, HIP flag and app API are also stored here
 * for later authorization checks.
 */
package com.zoho.waf.plugin.servlet;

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

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * WAF Http request wrapper
 *
 */
public class WAFRequestWrapper extends HttpServletRequestWrapper implements HttpAPIDefinition, AuthenticateAPI {

    private static final Logger LOGGER = Logger.getLogger(WAFRequestWrapper.class.getName());
    /**
     * Cache of parsed values per component, created on first write or read;
     * getParsedComponentValue fills it on a miss.
     */
    private Map<Component, ParsedObject> parsedComponents;
    /**
     * Every value passed to setValidatedComponentValue for an HTTP component, keyed by that
     * component, stored after the value has been routed to its field.
     */
    private Map<Component, Object> validatedComponents;
    /**
     * When non-null these override the container's URI and method in getURI and getMethod; set by
     * validation or setMethod.
     */
    private String uri, method;
    /**
     * Either built once from the container headers by getHeaderMap or replaced wholesale by
     * setValidatedHeaders.
     */
    private Map<String, String[]> headerMap;
    /**
     * Merged parameters; on a REQUEST dispatch a non-empty map here is returned as is, otherwise
     * getParameterMap rebuilds it from the container.
     */
    private Map<String, String[]> parameterMap = null;
    private Map<String, String[]> queryParameterMap = null;
    private Map<String, String[]> bodyParameterMap = null;
    private Map<String, List<FormDataDefinition>> partMap = null;
    private Object body;
    private WAFResponseWrapper response;
    /**
     * Holds the copied request body; stays null until getOutputStream first runs, and isInMemory
     * needs it set unless cachedContent already is.
     */
    private transient DeferredFileOutputStream dfos;
    /**
     * Bytes taken from dfos once the body is known to be in memory, reused for every later stream;
     * a non-null value also makes isInMemory return true.
     */
    private byte[] cachedContent = null;
    private boolean tomcatParsing = false;
    /**
     * 1024 * 1024 = 1,048,576 bytes; a body up to this size stays in memory, a larger one goes to
     * the temp file.
     */
    private int inMemoryThreshold = 1024 * 1024;
    /**
     * Raw encoding from the container, possibly null; it is still passed to query parsing even
     * when charset is null.
     */
    private final String characterEncoding;
    private final Charset charset;
    private Principal principal;
    private WAFAppHttpAPI associatedHttpAPI;
    private Token authenticatedToken;
    private Map<String, String> cookies = null;
    /**
     * Null means not yet computed; isMultiPartRequest decides once and caches the result.
     */
    private Boolean isMultipartRequest = null;
    private boolean isBodyParsed = false;
    /**
     * Field name to its uploaded files in the order added; null until the first file arrives.
     */
    private Map<String, List<UploadedFileItem>> uploadedFiles = null;
    private boolean isHIPVerified;
    /**
     * Names marked validated through the addValidated methods; each set is null until its first
     * name, and the matching isValidated check returns false while it is null.
     */
    private Set<String> validatedparam;
    private Set<String> validatedHeader;
    private Set<String> validatedCookie;
    /**
     * Filled only by addValidatedQueryParam and addValidatedBodyParam, separate from
     * queryParameterMap and bodyParameterMap, and read by the getValidated parameter getters.
     */
    private Map<String, String[]> validatedQueryParameterMap = null;
    private Map<String, String[]> validatedBodyParameterMap = null;

    /**
     * Create new WAF http request from wrapping servlet http request
     *
     * @param request
     */
    public WAFRequestWrapper(HttpServletRequest request) {
        super(request);
        this.characterEncoding = request.getCharacterEncoding();
        // A null or unsupported encoding leaves charset null and logs a warning, but
        // characterEncoding keeps the raw value.
        if (characterEncoding != null && Charset.isSupported(characterEncoding)) {
            this.charset = Charset.forName(characterEncoding);
        } else {
            LOGGER.log(Level.WARNING, "Invalid request character encoding: {0}", characterEncoding);
            this.charset = null;
        }
    }

    public WAFRequestWrapper(HttpServletRequest request, HttpServletResponse response) {
        this(request);
        // The response wrapper gets a reference back to this request, while the raw response is
        // stored as the parsed RESPONSE component, so later lookups of RESPONSE hit the cache
        // instead of HttpRequestUtil.
        this.response = new WAFResponseWrapper(this, response);
        setParsedComponentValue(HttpRequestDefinition.HTTP_REQUEST_COMPONENT.RESPONSE, new ParsedObject(response));
    }

    @Override
    public void setTraceId(String traceId) {
        // Stored as an attribute on the wrapped request, so anything reading request attributes
        // sees the trace id under this key.
        super.setAttribute("trace_id", traceId);
    }

    @Override
    public void setClientId(String clientId) {
        super.setAttribute("waf_client_id", clientId);
    }

    @Override
    public void setParsedComponentValue(Component component, ParsedObject componentValue) {
        if (parsedComponents == null) {
            parsedComponents = new HashMap<>();
        }
        parsedComponents.put(component, componentValue);
    }

    @Override
    public ParsedObject getParsedComponentValue(Component component) {
        // Only HTTP request components are handled; any other component type yields null.
        if (component instanceof HttpRequestDefinition.HTTP_REQUEST_COMPONENT) {
            HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpComponent = (HttpRequestDefinition.HTTP_REQUEST_COMPONENT) component;
            if (parsedComponents == null) {
                parsedComponents = new HashMap<>();
            }
            ParsedObject parsedComponentValue = parsedComponents.get(httpComponent);
            // On a miss the value is computed by HttpRequestUtil and cached; a null result is
            // cached too, but get returns null again next time, so it is recomputed on each call.
            if (parsedComponentValue == null) {
                parsedComponentValue = HttpRequestUtil.getParsedComponentValue(httpComponent, this);
                parsedComponents.put(httpComponent, parsedComponentValue);
            }
            return parsedComponentValue;
        }
        return null;
    }

    private Map<String, String[]> getParsedHeaders() {
        Enumeration<String> headerNames = super.getHeaderNames();
        Map<String, String[]> headerMap = new HashMap<>();
        while (headerNames.hasMoreElements()) {
            List<String> headerValueList = new ArrayList<>();
            String headerName = headerNames.nextElement();
            Enumeration<String> headerValues = super.getHeaders(headerName);
            while (headerValues.hasMoreElements()) {
                headerValueList.add(headerValues.nextElement());
            }
            headerMap.put(headerName, headerValueList.toArray(new String[headerValueList.size()]));
        }
        return headerMap;
    }

    @Override
    public void setValidatedComponentValue(Component component, Object value) {
        // Non-HTTP components are ignored entirely, neither routed nor recorded.
        if (component instanceof HttpRequestDefinition.HTTP_REQUEST_COMPONENT) {
            HttpRequestDefinition.HTTP_REQUEST_COMPONENT httpComponent = (HttpRequestDefinition.HTTP_REQUEST_COMPONENT) component;
            switch (httpComponent) {
                case URI:
                    // URI and METHOD accept either a StringDefinition, unwrapped through getValue,
                    // or a plain String; any other type throws ClassCastException.
                    this.uri = value instanceof StringDefinition
                            ? (String) ((StringDefinition) value).getValue()
                            : (String) value;
                    break;
                case METHOD:
                    this.method = value instanceof StringDefinition
                            ? (String) ((StringDefinition) value).getValue()
                            : (String) value;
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
                    // The RESPONSE value must be a WAFResponseWrapper, or the cast throws
                    // ClassCastException.
                    this.response = (WAFResponseWrapper) value;
                    break;
                default:
                    break;
            }
            // Recorded for every HTTP component, including ones the switch does not route.
            if (validatedComponents == null) {
                validatedComponents = new HashMap<>();
            }
            validatedComponents.put(httpComponent, value);
        }
    }

    @Override
    public Object getValidatedComponentValue(Component component) {
        return HttpRequestUtil.getValidatedComponentValue(component, this);
    }

    @Override
    public String getFragment() {
        return null;
    }

    @Override
    public String getURI() {
        // A validated URI wins; otherwise the container's request URI, which excludes the query
        // string.
        if (uri != null) {
            return uri;
        }
        return super.getRequestURI();
    }

    @Override
    public String getPath() {
        // Built from the servlet path and path info, so the context path is not part of the
        // result.
        return HttpRequestUtil.getPath(this.getServletPath(), this.getPathInfo());

    }

    @Override
    public String getMethod() {
        // Overridden by validation or setMethod; isWriteAPI reads through this getter and
        // therefore sees the override.
        if (this.method != null) {
            return this.method;
        }
        return super.getMethod();
    }

    public void setValidatedParameters(Object value) {
        // WAFCommonUtil.toMap turns the validated value into a name to values map, replacing
        // whatever the field held before.
        parameterMap = WAFCommonUtil.toMap(value);
    }

    public void setValidatedQueryParameters(Object value) {
        queryParameterMap = WAFCommonUtil.toMap(value);
    }

    public void setValidatedBodyParameters(Object value) {
        bodyParameterMap = WAFCommonUtil.toMap(value);
    }

    @Override
    public String getValidatedQueryParameter(String paramName) {
        if (this.validatedQueryParameterMap != null) {
            String[] values = this.validatedQueryParameterMap.get(paramName);
            if (values != null) {
                return values[0];
            }
        }
        return null;
    }

    @Override
    public String[] getValidatedQueryParameters(String paramName) {
        if (this.validatedQueryParameterMap != null) {
            return this.validatedQueryParameterMap.get(paramName);
        }
        return null;
    }

    @Override
    public String getValidatedBodyParameter(String paramName) {
        if (this.validatedBodyParameterMap != null) {
            String[] values = this.validatedBodyParameterMap.get(paramName);
            if (values != null) {
                return values[0];
            }
        }
        return null;
    }

    @Override
    public String[] getValidatedBodyParameters(String paramName) {
        if (this.validatedBodyParameterMap != null) {
            return this.validatedBodyParameterMap.get(paramName);
        }
        return null;
    }

    @Override
    public String getValidatedParameter(String paramName) {
        // Query values take precedence: if a name exists in both validated maps, the first query
        // value is returned and the body map is not consulted.
        if (this.validatedQueryParameterMap != null) {
            String[] values = this.validatedQueryParameterMap.get(paramName);
            if (values != null) {
                return values[0];
            }
        }
        if (this.validatedBodyParameterMap != null) {
            String[] values = this.validatedBodyParameterMap.get(paramName);
            if (values != null) {
                return values[0];
            }
        }
        return null;
    }

    @Override
    public void addValidatedQueryParam(String paramName, String paramValue) {
        if (this.validatedQueryParameterMap == null) {
            this.validatedQueryParameterMap = new HashMap<>();
        }
        // The map is created on first use; MapUtil adds the value under the name.
        MapUtil.addToMap(this.validatedQueryParameterMap, paramName, paramValue);
    }

    @Override
    public void addValidatedBodyParam(String paramName, String paramValue) {
        if (this.validatedBodyParameterMap == null) {
            this.validatedBodyParameterMap = new HashMap<>();
        }
        MapUtil.addToMap(this.validatedBodyParameterMap, paramName, paramValue);
    }

    /**
     * Returns the query parameters, parsed lazily from the query string using
     * the request character encoding.
     */
    @Override
    public Map<String, String[]> getQueryParameterMap() {
        // Parsed once from the query string; a later setValidatedQueryParameters replaces this
        // cached result.
        if (queryParameterMap == null) {
            queryParameterMap = HttpRequestUtil.getQueryParameterMap(characterEncoding, getQueryString());
        }
        return queryParameterMap;
    }

    @Override
    public Map<String, String[]> getBodyParameterMap() {
        if (bodyParameterMap == null) {
            // Derived by HttpRequestUtil from the query map and the merged parameter map, so this
            // call runs getParameterMap and may rebuild parameterMap.
            bodyParameterMap = HttpRequestUtil.extractBodyParameters(getQueryParameterMap(), getParameterMap());
        }
        return bodyParameterMap;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Only a REQUEST dispatch reuses the stored map, and only when it is non-empty; forward,
        // include, error and async dispatches always reread the container's parameters.
        if (DispatcherType.REQUEST.equals(getDispatcherType())) {
            if (parameterMap != null && parameterMap.size() > 0) {
                return parameterMap;
            }
        }
        // The rebuilt map is cached in parameterMap, overwriting any validated or added values
        // held there.
        parameterMap = HttpRequestUtil.removeEmptyParameterValues(super.getParameterMap());
        return parameterMap;
    }

    @Override
    public String getParameter(String name) {
        // Looks in the merged map first and falls back to the container's getParameter when the
        // name is missing or maps to null.
        if (getParameterMap().containsKey(name)) {
            String[] values = getParameterMap().get(name);
            if (values != null) {
                return values[0];
            }
        }
        return super.getParameter(name);
    }

    @Override
    public String[] getParameterValues(String name) {
        // Uses the same map as getParameter, but has no container fallback, so a name absent from
        // the map yields null.
        return getParameterMap().get(name);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(getParameterMap().keySet());
    }

    public void setValidatedHeaders(Object value) {
        headerMap = WAFCommonUtil.toMap(value);
    }

    @Override
    public String getHeader(String name) {
        // The name is lowercased, and the lookup is still case-insensitive; a null name is passed
        // on unchanged.
        if (name != null) {
            name = StringUtil.toLowerCase(name);
        }
        // getHeaderMap returns the validated headers if they were set, otherwise the container's
        // headers collected once.
        Map<String, String[]> headers = getHeaderMap();
        if (headers != null) {
            String[] values = MapUtil.getIgnoreCase(headers, name);
            if (values != null) {
                return values[0];
            }
        }
        return null;
    }

    @Override
    public boolean isMultiPartRequest() {
        if (isMultipartRequest == null) {
            String contentType = this.getContentType();
            // A prefix check on the raw header, so "multipart/form-data; boundary=x" matches,
            // while a differently cased type such as "Multipart/Form-Data" does not.
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                isMultipartRequest = true;
            } else {
                isMultipartRequest = false;
            }
        }
        return isMultipartRequest;
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        Map<String, String[]> headers = getHeaderMap();
        if (headers != null) {
            // Names come out as stored keys: the container's original spelling or the validated
            // map's keys.
            return Collections.enumeration(getHeaderMap().keySet());
        }
        return Collections.emptyEnumeration();
    }

    @Override
    public Enumeration<String> getHeaders(String headerName) {
        if (headerName != null) {
            headerName = StringUtil.toLowerCase(headerName);
        }
        Map<String, String[]> headers = getHeaderMap();
        if (headers != null) {
            String[] values = MapUtil.getIgnoreCase(headers, headerName);
            if (values != null) {
                return Collections.enumeration(Arrays.asList(values));
            }
        }
        return Collections.emptyEnumeration();
    }

    @Override
    public String getContentType() {
        return super.getContentType();
    }

    @Override
    public Map<String, String> getAllCookies() {
        if (cookies == null) {
            cookies = new HashMap<>();
            // getCookies returns null when the request carries no cookies, leaving the map empty;
            // with duplicate names the later cookie overwrites the earlier, so "a=1; a=2" gives
            // a=2.
            Cookie[] allCookies = getCookies();
            if (allCookies != null) {
                for (Cookie cookie : allCookies) {
                    cookies.put(cookie.getName(), cookie.getValue());
                }
            }
        }
        return cookies;
    }

    @Override
    public String getCookie(String name) {
        return (String) getAllCookies().get(name);
    }

    @Override
    public Map<String, String[]> getHeaderMap() {
        // A null enumeration from the container yields a fresh empty map that is not cached, and
        // validated headers are not returned in that case.
        Enumeration<String> e = super.getHeaderNames();
        if (e == null) {
            return new HashMap<>();
        }
        // Built once; values keep the container's order, so for a header sent twice getHeader
        // returns the first.
        if (headerMap == null) {
            headerMap = new HashMap<>();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                Enumeration<String> values = super.getHeaders(key);
                if (values != null) {
                    List<String> headerValues = new ArrayList<>();
                    while (values.hasMoreElements()) {
                        headerValues.add(values.nextElement().toString());
                    }
                    headerMap.put(key, headerValues.toArray(new String[0]));
                }
            }
        }
        return headerMap;
    }

    @Override
    public String getRemoteAddr() {
        try {
            // Each call asks the agent, which may substitute the address as part of a proxy IP
            // check; on failure it logs and returns the container's address, and the result is
            // never cached.
            return WAFAgentProxy.getInstance().switchIP(super.getRemoteAddr(), this);
        } catch (WAFAgentException ex) {
            LOGGER.log(Level.SEVERE, "Proxy IP check and switching failed with exception : ", ex);
            return super.getRemoteAddr();
        }
    }

    @Override
    public int getServerPort() {
        return super.getServerPort();
    }

    public void setValidatedFileParts(Object validatedObject) {
        // Only a HashMap is taken, with an unchecked cast; any other object is ignored and the
        // previous partMap stays.
        if (validatedObject instanceof HashMap) {
            this.partMap = (HashMap) validatedObject;
        }
    }

    /**
     * Lets the container parse the multipart body and keeps only parts with a file name: each is
     * written to a new temp file with prefix "WAF_", the container's copy is deleted, and the file
     * is registered under its field name.
     */
    private void initBodyParts() throws ServletException, IOException, GeneralException {
        Collection<Part> parts = super.getParts();
        if (parts != null) {
            for (Part part : parts) {
                WAFPartFormData wafPartFormData = new WAFPartFormData(part);
                if (wafPartFormData.getFileName() != null) {
                    File file = CoreFileUtil.getWAFStreamProcessingTempFile("WAF_");
                    part.write(file.getAbsolutePath());
                    part.delete();
                    UploadedFileItem fileItem = new UploadedFileItem(wafPartFormData, file);
                    addUploadedFile(wafPartFormData.getFieldName(), fileItem);
                }
            }
        }
    }

    /**
     * Returns uploaded file list
     *
     * @return
     * @throws GeneralException
     */
    @Override
    public Map<String, List<UploadedFileItem>> getUploadedFiles() throws GeneralException {
        // Parsing runs only for multipart requests and only while uploadedFiles is null; a
        // multipart body without file parts leaves it null, so the parts are reread on the next
        // call.
        if (isMultiPartRequest()) {
            if (uploadedFiles == null) {
                try {
                    initBodyParts();
                } catch (ServletException ex) {
                    LOGGER.log(Level.SEVERE, "Multipart parsing error", ex);
                    throw new GeneralException(GeneralErrorCode.UNKNOWN_ERROR, ex);
                } catch (IOException ioEx) {
                    LOGGER.log(Level.SEVERE, "Multipart parsing error", ioEx);
                    throw new GeneralException(GeneralErrorCode.IOEXCEPTION, ioEx);
                }
            }
        }
        // For a non-multipart request this returns whatever addUploadedFile registered, or null.
        return uploadedFiles;
    }

    /**
     * Adds an uploaded file under its field name
     *
     * @param fieldName
     * @param file
     */
    @Override
    public void addUploadedFile(String fieldName, UploadedFileItem file) {
        if (uploadedFiles == null) {
            uploadedFiles = new HashMap<>();
        }
        // Files sharing a field name accumulate in one list in the order they were added.
        List<UploadedFileItem> fileList = uploadedFiles.get(fieldName);
        if (fileList == null) {
            fileList = new ArrayList<>();
            uploadedFiles.put(fieldName, fileList);
        }

        fileList.add(file);
    }

    @Override
    public void addBodyParam(String name, String value) {
        // A body parameter is also added to the merged parameter map, so getParameter and
        // getParameterMap on a REQUEST dispatch see it.
        if (bodyParameterMap == null) {
            bodyParameterMap = new HashMap<>();
        }
        MapUtil.addToMap(bodyParameterMap, name, value);
        addParam(name, value);
    }

    private void addParam(String name, String value) {
        if (parameterMap == null) {
            parameterMap = new HashMap<>();
        }
        MapUtil.addToMap(parameterMap, name, value);
    }

    @Override
    public Map<String, List<FormDataDefinition>> getBodyParts() throws IOException {
        if (partMap != null) {
            return partMap;
        }
        return null;
    }

    /**
     * Returns Form data participant add by name
     *
     * @param name
     * @return
     * @throws IOException
     */
    @Override
    public FormDataDefinition getBodyPart(String name) throws IOException {
        return null;
    }

    /**
     * Returns payload body
     *
     * @return
     * @throws IOException
     */
    @Override
    public Object getRequestBody() throws IOException {
        // The flag is set on every call, even when no body is read.
        isBodyParsed = true;
        Object res = null;
        CachedBodyServletInputStream stream = null;
        // A missing content type and form-urlencoded bodies yield null, since form fields are
        // served through the parameter map instead.
        if (this.getContentType() != null && !this.getContentType().startsWith("application/x-www-form-urlencoded")) {
            try {
                // The cast holds because getInputStream returns either a stream over the validated
                // body or, after copying into dfos, a cached stream.
                stream = (CachedBodyServletInputStream) this.getInputStream();
                String cachedStr = stream.getInMemoryDataAsString(this.getCharacterEncoding());
                // Returns the body as a String when the stream can give one, otherwise the stream
                // itself, so callers must handle both types.
                if (cachedStr == null) {
                    res = stream;
                } else {
                    res = cachedStr;
                }
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "IO Exception : {0}", ex.getMessage());
                throw ex;
            }
        }

        return res;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // A validated body must be a String and is replayed through a new stream on every call,
        // encoded with the request's character encoding.
        Object body = this.getValidatedBody();
        if (body != null) {
            return new CachedBodyServletInputStream((String) body, getCharacterEncoding());
        } else {
            // Only the first call copies the container stream into dfos using an 8192-byte buffer;
            // later calls replay the cached copy, so the body can be read many times although the
            // container stream is read once.
            if (dfos == null) {
                InputStream requestInputStream = super.getInputStream();
                StreamUtil.copy(requestInputStream, getOutputStream(), true, new byte[8192]);
            }
        }
        return getCachedInputStream();
    }

    private ServletInputStream getCachedInputStream() throws IOException {
        // A spilled body opens a new FileInputStream on the temp file for each call; an in-memory
        // body is fetched from dfos once and its bytes are reused.
        if (dfos != null) {
            if (!isInMemory()) {
                return new CachedBodyServletInputStream(new FileInputStream(dfos.getFile()));
            } else {
                if (cachedContent == null) {
                    cachedContent = dfos.getData();
                }
                return new CachedBodyServletInputStream(cachedContent);
            }
        }
        return super.getInputStream();
    }

    public OutputStream getOutputStream() {
        if (dfos == null) {
            // The temp file with prefix "wafupload" is only written once the threshold is passed;
            // for example a 500 KB body stays in memory, while a 2 MB body goes to the file.
            File outputFile = CoreFileUtil.getWAFStreamProcessingTempFile("wafupload");
            dfos = new DeferredFileOutputStream(inMemoryThreshold, outputFile);
        }
        return dfos;
    }

    public boolean isInMemory() {
        // Cached bytes mean in memory without touching dfos; otherwise dfos must already exist, or
        // this throws NullPointerException.
        if (cachedContent != null) {
            return true;
        }

        return dfos.isInMemory();
    }

    /**
     * Sets validated request body
     *
     * @param body
     */
    public void setValidatedRequestBody(Object body) {
        // getInputStream replays this value, casting it to String.
        this.body = body;
    }

    public Object getValidatedBody() {
        return this.body;
    }

    /**
     * Returns associated http response definition
     *
     * @return
     */
    @Override
    public HttpResponseDefinition getResponse() {
        return response;
    }

    @Override
    public Object getValue() {
        // The wrapper itself is the value of this request definition.
        return this;

    }

    @Override
    public void clean() {
        // Uploaded files and the body stream's temp file both go to HttpRequestUtil for cleanup.
        HttpRequestUtil.cleanUpTempFiles(uploadedFiles, dfos);

    }

    @Override
    public boolean isAuthenticated() {
        return false;
    }

    @Override
    public void setUserPrincipal(Principal principal) {
        // The token is taken only from a WAFPrincipal; any other principal leaves the previous
        // token in place.
        this.principal = principal;
        if (principal instanceof WAFPrincipal) {
            WAFPrincipal wafPrincipal = (WAFPrincipal) principal;
            this.authenticatedToken = wafPrincipal.getToken();
        }
    }

    @Override
    public Principal getUserPrincipal() {
        // Falls back to the container's principal until one is set here.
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
        // The app API must be a WAFAppHttpAPI, or the cast throws ClassCastException.
        this.associatedHttpAPI = (WAFAppHttpAPI) appAPI;
    }

    @Override
    public WAFPrincipal getRemoteUserPrincipal() {
        // Null when no principal was set; a principal that is not a WAFPrincipal throws
        // ClassCastException.
        return (WAFPrincipal) this.principal;
    }

    @Override
    public boolean isWebHttpAPI() {
        if (authenticatedToken != null) {
            // Only a SessionToken counts as a web API call; any other token, or none, gives false.
            return authenticatedToken instanceof SessionToken;
        }
        return false;
    }

    @Override
    public long getContentLengthFromHeader() {
        // The container reports an int, -1 when the length is unknown, widened to long.
        return super.getContentLength();
    }

    @Override
    public Token getAuthenticatedToken() {
        return authenticatedToken;
    }

    @Override
    public boolean isWriteAPI() {
        // Every method other than GET and HEAD counts as a write, for example OPTIONS returns
        // true; the comparison is case-sensitive and uses the possibly overridden method.
        if ((!HttpMethod.GET.name().equals(getMethod())) && (!HttpMethod.HEAD.name().equals(getMethod()))) {
            return true;
        }
        return false;
    }

    @Override
    public void setHIPVerified(boolean isHIPVerified) {
        this.isHIPVerified = isHIPVerified;
    }

    @Override
    public boolean isHIPVerified() {
        return this.isHIPVerified;
    }

    @Override
    public void addValidatedParam(String paramName) {
        if (this.validatedparam == null) {
            this.validatedparam = new HashSet<>();
        }
        this.validatedparam.add(paramName);
    }

    @Override
    public boolean isValidatedParam(String paramName) {
        if (this.validatedparam == null) {
            return false;
        }
        return this.validatedparam.contains(paramName);
    }

    @Override
    public void addValidatedHeader(String headerName) {
        if (this.validatedHeader == null) {
            this.validatedHeader = new HashSet<>();
        }
        this.validatedHeader.add(headerName);
    }

    @Override
    public boolean isValidatedHeader(String headerName) {
        if (this.validatedHeader == null) {
            return false;
        }
        return this.validatedHeader.contains(headerName);
    }

    @Override
    public void addValidatedCookie(String cookieName) {
        if (this.validatedCookie == null) {
            this.validatedCookie = new HashSet<>();
        }
        this.validatedCookie.add(cookieName);
    }

    @Override
    public boolean isValidatedCookie(String cookieName) {
        if (this.validatedCookie == null) {
            return false;
        }
        return this.validatedCookie.contains(cookieName);
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public boolean isUserAuthorized(String role) {
        // no user principal of the WAF's: the container's roles
        if (!(this.principal instanceof UserPrincipal)) {
            return super.isUserInRole(role);
        }
        // Requires an exact match in the principal's role list; a null list gives false.
        UserPrincipal userPrincipal = (UserPrincipal) this.principal;
        List<String> roles = userPrincipal.getRoles();
        return roles != null && roles.contains(role);
    }
}
