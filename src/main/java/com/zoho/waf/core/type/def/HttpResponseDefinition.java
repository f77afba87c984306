/*
 * Describes an HTTP response as a string-based type. The status, body and header components have
 * fixed indices 0 to 2, and only status and header are open to learning.
 * getValidatedComponentValue routes each of these components to the matching accessor and leaves
 * other components to the inherited default. Setters for status, body, content type and headers,
 * plus writer, stream and commit-state methods, are left to implementers.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface HttpResponseDefinition extends StringDefinition {
	public enum RESPONSE_STATUS {

		/**
		 * Only two codes are named; getStatus and setStatus work with plain ints, so other codes
		 * pass through without an enum constant.
		 */
		OK(200), BAD_REQUEST(400);

		private int value;

		private RESPONSE_STATUS(int responseCode) {
			value = responseCode;
		}

		public int getValue() {
			return value;
		}
	}

	public enum HTTP_RESPONSE_COMPONENT implements Component {

		/**
		 * Indices are given explicitly here, not taken from the ordinal as in the request enum.
		 */
		STATUS	("status", 0, true),
		BODY	("body", 1, false),
		HEADER	("header", 2, true),
		;

		private String value;
		private int index;
		private boolean allowedForLearn = false;

		private HTTP_RESPONSE_COMPONENT (String name, int index, boolean allowLearnFlag) {
			this.value = name;
			this.index = index;
			this.allowedForLearn = allowLearnFlag;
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
	 * Built once at interface initialization from the three constants, keyed by their explicit
	 * indices.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(HTTP_RESPONSE_COMPONENT.values()).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	public default Map<Integer,Component> getComponents() {

		if (COMPONENTS.isEmpty()) {
			for (HTTP_RESPONSE_COMPONENT comp : HTTP_RESPONSE_COMPONENT.values()) {
				COMPONENTS.put(comp.index, comp);
			}
		}
        return COMPONENTS;
    }

	public void setContentType(String contentType);

	public int getStatus();

	public void setStatus(int status);

	public void setBody(Object body);

	public PrintWriter getWriter() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public Object getBody() throws IOException;

	public String getCharacterEncoding();

	public String getContentType();

	public long getContentLength();

	public Map<String, String[]> getHeaders();

	public void setHeader(String name, String value);

	public void addHeader(String name, String value);

	public void setCommitted(boolean committedStatus);

	public boolean isCommitted();

	/**
	 * STATUS yields the int from getStatus boxed as an Integer, HEADER the header map, and BODY
	 * the body object. When getBody throws IOException, the exception is dropped and control falls
	 * into the default branch, so the inherited default is returned instead; as shown in
	 * TypeDefinition, that default is null.
	 */
	public default Object getValidatedComponentValue(Component component) {
		if(component instanceof HTTP_RESPONSE_COMPONENT) {
			HTTP_RESPONSE_COMPONENT httpReponseComponent = (HTTP_RESPONSE_COMPONENT)component;

    		switch(httpReponseComponent) {
    			case STATUS:
    				return getStatus();
    			case HEADER:
    				return getHeaders();
    			case BODY:
					try {
						return getBody();
					} catch (IOException e) {
					}
    			default:
    				break;
    		}
    	}
    	return StringDefinition.super.getValidatedComponentValue(component);
	}
}
