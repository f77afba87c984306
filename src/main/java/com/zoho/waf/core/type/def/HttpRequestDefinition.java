/*
 * Describes an HTTP request as a string-based type. HTTP_REQUEST_COMPONENT names the parts a rule
 * can target, each flagged for learning, and COMPONENTS maps their indices to the constants.
 * Implementers supply raw accessors for URI, headers, parameter maps, cookies, body, uploaded
 * files and form-data parts. Default methods derive single-value lookups from the query and body
 * parameter maps, and report the HTTP_REQUEST type with the inherited empty property map.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.type.UploadedFileItem;
import com.zoho.waf.util.error.GeneralException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface HttpRequestDefinition extends StringDefinition {

	static final Logger LOGGER = Logger.getLogger(HttpRequestDefinition.class.getName());

	/**
	 * Named flags so the enum table below reads as learnable or not instead of bare booleans.
	 */
	static final boolean LEARN_ALLOWED = true;
	static final boolean LEARN_NOT_ALLOWED = false;

	public enum HTTP_REQUEST_COMPONENT implements Component {

		DOMAIN			("domain", LEARN_NOT_ALLOWED),
		URI				("uri", LEARN_ALLOWED, true),
		METHOD			("method", LEARN_ALLOWED, true),
		REMOTE_IP		("remote_ip", LEARN_NOT_ALLOWED),
		QUERY_STRING	("query_string", LEARN_NOT_ALLOWED),
		QUERY_PARAM		("query_param", LEARN_ALLOWED),
		PORT			("port", LEARN_NOT_ALLOWED),
		BODY_PARAM		("body_param", LEARN_ALLOWED),
		BODY			("body", LEARN_NOT_ALLOWED),
		FILE			("file", LEARN_ALLOWED),
		PARAM			("param", LEARN_ALLOWED),
		HEADER			("header", LEARN_ALLOWED),
		COOKIE			("cookie", LEARN_NOT_ALLOWED),
		RESPONSE		("response", LEARN_ALLOWED),
		SCHEME			("scheme", LEARN_NOT_ALLOWED),
		;

		private String value;
		private int index;
		private boolean allowedForLearn = false;
		private boolean isKeyComponent = false;

		/**
		 * The index is the declaration position, so DOMAIN is 0 and SCHEME is 14; reordering or
		 * inserting constants changes the index of every constant after that point.
		 */
		private HTTP_REQUEST_COMPONENT (String name, boolean allowLearnFlag) {
			this.value = name;
			this.index = ordinal();
			this.allowedForLearn = allowLearnFlag;
		}

		/**
		 * Only URI and METHOD use this form, marking them as key components; every other constant
		 * keeps isKeyComponent false.
		 */
		private HTTP_REQUEST_COMPONENT (String name, boolean allowLearnFlag, boolean isKey) {
			this (name, allowLearnFlag);
			this.allowedForLearn = allowLearnFlag;
			this.isKeyComponent = isKey;
		}

		public boolean isAllowedForLearn() {
			return allowedForLearn;
		}

		public String getValue () {
			return this.value;
		}

		public int getIndex () {
			return index;
		}

		public String getName() {
			return name();
		}

	}

	/**
	 * Keys come from getIndex, which equals the ordinal, so no two constants can collide here.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(HTTP_REQUEST_COMPONENT.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));
	public default Map<Integer,Component> getComponents() {
		if (COMPONENTS.isEmpty()) {
			for (HTTP_REQUEST_COMPONENT comp: HTTP_REQUEST_COMPONENT.values()) {
				COMPONENTS.put(comp.index, comp);
			}
		}
        return COMPONENTS;
    }

	@Override
	public default Map<String, Property> getProperties() {
		return PROPERTIES;
	}

	@Override
	public default TypeDefinition.TYPE getType () {
		return TypeDefinition.TYPE.HTTP_REQUEST;
	}

	/**
	 * Returns null unless an implementer overrides it; callers must handle a missing URL.
	 */
	public default String getURL() {
		return null;
	}

    public String getURI();

    public String getMethod();

    public String getScheme();

    public String getFragment();

    /**
     * Query parameters win over body parameters: if both maps hold the name, the query value is
     * returned and the body map is not consulted. Only the first element of a value array is used,
     * and null comes back when neither map has the name.
     */
    public default String getParameter(String name) {
    	if (getQueryParameterMap() != null) {
    		String[] values = getQueryParameterMap().get(name);
    		if (values != null) {
    			return values[0];
    		}
    	}
    	// Reached when the query map is null or lacks the name; a null body map also leads to
    	// null.
    	if (getBodyParameterMap() != null) {
    		String[] values =getBodyParameterMap().get(name);
    		if (values != null) {
    			return values[0];
    		}
		}
    	return null;
    }

    public Map<String, String[]> getParameterMap();

    public Map<String, String[]> getHeaderMap();

    public String getRemoteAddr();

    public String getQueryString();

    /**
     * Returns the first value of the given query parameter.
     *
     * @param name
     * @return value of the first item found in query parameters, or null if absent.
     */
    public default String getQueryParameter(String name) {
    	// The map is fetched once into a local, unlike getParameter, which calls the accessor
    	// again for the lookup.
    	Map<String, String[]> queryParams = getQueryParameterMap();
    	if (queryParams != null) {
    		String[] values = queryParams.get(name);
    		if (values != null) {
    			return values[0];
    		}
    	}
		return null;
    }

    public Map<String, String[]> getQueryParameterMap();

    public String getServerName();

    public int getServerPort();

    public String getCharacterEncoding();

    public Map<String, String[]> getBodyParameterMap();

    /**
     * Same first-value rule as getQueryParameter, applied to the body map alone.
     */
    public default String getBodyParameter(String name) {
    	Map<String, String[]> bodyParams = getBodyParameterMap();
    	if (bodyParams != null) {
    		String[] values = bodyParams.get(name);
    		if (values != null) {
    			return values[0];
    		}
    	}
		return null;
    }

    public Object getRequestBody() throws IOException;

    public int getContentLength();

    public String getContentType();

    public default String getReferer() {
    	// Delegates with the lowercase name "referer"; whether other casings match depends on the
    	// implementer's getHeader.
    	return getHeader("referer");
    }

    public String getHeader(String name);

    public Map<String, String> getAllCookies();

    public String getCookie(String name);

    public InputStream getInputStream() throws IOException;

    public Map<String, List<UploadedFileItem>> getUploadedFiles() throws GeneralException;

    public Map<String, List<FormDataDefinition>> getBodyParts() throws IOException;

    public FormDataDefinition getBodyPart(String name) throws IOException;

    public HttpResponseDefinition getResponse();

}
