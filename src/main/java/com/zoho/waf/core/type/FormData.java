/*
 * Models one form-data part: field name, file name, multi-valued headers, content and content
 * type. It can be filled from a DataFormat, which supplies the content as a string and the content
 * type through the first Content-Type header value. Content is offered as an InputStream built
 * lazily from a String, byte array or stream. Parsed components are built on demand from the
 * fields and cached, and validated values are written back into the fields.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.util.TypeInstanceUtil;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.constant.CommonConstant;
import com.zoho.waf.util.format.DataFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FormData implements FormDataDefinition {

	private static final String CONTENT_TYPE = "Content-Type";

	protected Map<Component, ParsedObject> parsedComponents;

	protected String fieldName;

	protected Map<String, String[]> headers;

	protected String fileName;

	protected String contentType;

	protected Object content;

	protected InputStream inputStream;

	public FormData() {

	}

	public FormData(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * Here the content stream is built at once using the platform default charset; the content
	 * type is read only after headers are set, and getContentType needs that map to be non-null.
	 */
	public FormData(DataFormat dataFormat) throws IOException {
		this.fieldName = dataFormat.getString(FormDataDefinition.FORM_DATA_COMPONENT.FIELD_NAME.name());
		this.fileName = dataFormat.getString(FormDataDefinition.FORM_DATA_COMPONENT.FILE_NAME.name());
		this.content = dataFormat.getString(FormDataDefinition.FORM_DATA_COMPONENT.CONTENT.name());
		if (content instanceof String) {
			this.inputStream = new ByteArrayInputStream(((String) this.content).getBytes());
		}
        this.headers = TypeInstanceUtil.newMap(dataFormat.getFirstChildAsFormat(FormDataDefinition.FORM_DATA_COMPONENT.HEADER.name()));
        this.contentType = getContentType(headers);
	}

	private static String getContentType(Map<String, String[]> headers) {
		// The key match is exact and case-sensitive, and only the first value is used; an empty
		// value array would throw ArrayIndexOutOfBoundsException.
		if (headers.containsKey(CONTENT_TYPE)) {
            return headers.get(CONTENT_TYPE)[0];
        }

        return null;
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	public void setFileName(String filename) {
		this.fileName = filename;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	public void addHeader(String name, String[] values) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		headers.put(name, values);
	}

	/**
	 * Appends one value by copying the array one slot longer, so a header holding ["a"] becomes
	 * ["a","b"] after adding "b"; the array overload instead replaces all values.
	 */
	public void addHeader(String name, String value) {
		if (headers == null) {
			headers = new HashMap<>();
		}
		if(!headers.containsKey(name)) {
			headers.put(name, new String[0]);
		}
		String[] nameValues = headers.get(name);
		nameValues = Arrays.copyOf(nameValues, nameValues.length + 1);
		nameValues[nameValues.length - 1] = value;
		headers.put(name, nameValues);
	}

	@Override
	public String getHeader(String name) {
		if (headers != null) {
			final String[] values = headers.get(name);
			if (values != null) {
				// Only the first value is returned; a name mapped to an empty array would throw.
				return values[0];
			}
		}
		return null;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		if (headers != null) {
			final String[] values = headers.get(name);
			if (values != null) {
				// The list is backed by the stored array, so writing through it changes the
				// header.
				return Arrays.asList(values);
			}
		}
		return null;
	}

	@Override
	public Collection<String> getHeaderNames() {
		if (headers != null) {
			return headers.keySet();
		}
		return null;
	}

	public Map<String, String[]> getHeaders() {
		return headers;
	}

	@Override
	public Object getValue() {
		// Always null; the part's data is read through its component accessors.
		return null;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	@Override
	public Object getContent() {
		return content;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Built once and reused: a String is encoded with CommonConstant.STD_CHARSET, a byte array
		// is wrapped and a stream is returned as is; any other content, including null, leaves the
		// result null and is tried again on the next call.
		if (inputStream == null) {
			if (content instanceof String) {
				inputStream = new ByteArrayInputStream(((String) content).getBytes(CommonConstant.STD_CHARSET));
			} else if (content instanceof byte[]) {
				inputStream = new ByteArrayInputStream((byte[]) content);
			} else if (content instanceof InputStream) {
				inputStream = (InputStream) content;
			}
		}
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject parsedObject) {
		if (parsedComponents == null) {
			parsedComponents = new HashMap<>();
		}
		parsedComponents.put(component, parsedObject);
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		// A cached entry wins; otherwise the current field value, with headers as the whole map,
		// is wrapped and cached. Components of other types get null.
		if (component instanceof FormDataDefinition.FORM_DATA_COMPONENT) {
			final FormDataDefinition.FORM_DATA_COMPONENT partComponent = (FormDataDefinition.FORM_DATA_COMPONENT) component;
			ParsedObject parsedObject = parsedComponents != null ? parsedComponents.get(partComponent) : null;
			if (parsedObject == null) {
				Object obj = null;
				switch (partComponent) {
				case FIELD_NAME:
					obj = getFieldName();
					break;
				case HEADER:
					obj = getHeaders();
					break;
				case FILE_NAME:
					obj = getFileName();
					break;
				case CONTENT:
					obj = getContent();
					break;
				}
				parsedObject = new ParsedObject(obj);
				setParsedComponentValue(partComponent, parsedObject);
			}
			return parsedObject;
		}
		return null;
	}

	@Override
	public void setValidatedComponentValue(Component component, Object obj) {
		// The casts are unchecked, so a non-String field or file name throws ClassCastException.
		if (component instanceof FormDataDefinition.FORM_DATA_COMPONENT) {
			final FormDataDefinition.FORM_DATA_COMPONENT partComponent = (FormDataDefinition.FORM_DATA_COMPONENT) component;
			switch (partComponent) {
			case FIELD_NAME:
				fieldName = (String) obj;
				break;
			case HEADER:
				headers = (Map<String, String[]>) obj;
				break;
			case FILE_NAME:
				fileName = (String) obj;
				break;
			case CONTENT:
				content = obj;
				// Clearing the stream makes the next getInputStream rebuild it from the new
				// content.
				inputStream = null;
				break;
			}
		}
	}

	@Override
	public Object getValidatedComponentValue(Component component) {
		// Reads the current fields, so it reflects values written by setValidatedComponentValue
		// and ignores the parsed cache.
		if (component instanceof FormDataDefinition.FORM_DATA_COMPONENT) {
			final FormDataDefinition.FORM_DATA_COMPONENT partComponent = (FormDataDefinition.FORM_DATA_COMPONENT) component;
			switch (partComponent) {
			case FIELD_NAME:
				return getFieldName();
			case HEADER:
				return getHeaders();
			case FILE_NAME:
				return getFileName();
			case CONTENT:
				return getContent();
			}
		}
		return null;
	}
}
