/*
 * Describes one part of a multipart/form-data body as a string value with four learnable
 * components: field name, file name, part headers and content. Implementations expose the part's
 * content both as a stream and as an object. They expose its headers by name as a single value, as
 * all values, or as the set of names.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One part of a multipart/form-data body: a field or an uploaded file.
 */
public interface FormDataDefinition extends StringDefinition {

	public enum FORM_DATA_COMPONENT implements Component {

		FIELD_NAME	("FIELD_NAME", 1),
		FILE_NAME	("FILE_NAME", 2),
		HEADER	("HEADER", 3),
		CONTENT	("CONTENT", 4),
		;

		private String name;
		private int index;

		private FORM_DATA_COMPONENT (String name, int index) {
			this.name = name;
			this.index = index;
		}

		public String getValue () {
			return name;
		}

		public int getIndex () {
			return index;
		}

		public boolean isAllowedForLearn() {
			return true;
		}

		public String getName () {
			return name();
		}
	}

	/**
	 * Keyed by the indexes 1 to 4, in the order of the enum.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.of(FORM_DATA_COMPONENT.values()).collect(Collectors.toMap(FORM_DATA_COMPONENT::getIndex, Function.identity()));

	public default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	public default TYPE getType() {
		return TypeDefinition.TYPE.FORM_DATA;
	}

	public String getFieldName();

	/** The name of the uploaded file, or null for a plain field */
	public String getFileName();

	public String getContentType();

	/**
	 * Declared to throw IOException, so callers reading the part's bytes must handle a failed
	 * read.
	 */
	public InputStream getInputStream() throws IOException;

	public Object getContent();

	public String getHeader(String name);

	public Collection<String> getHeaders(String name);

	public Collection<String> getHeaderNames();
}
