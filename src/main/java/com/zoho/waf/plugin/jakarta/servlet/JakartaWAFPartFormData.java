/*
 * Copies a jakarta multipart part's field name, file name, content type and headers into the
 * inherited form-data fields.
 */
package com.zoho.waf.plugin.jakarta.servlet;

import com.zoho.waf.core.type.FormData;

import java.io.IOException;
import java.util.HashMap;

import jakarta.servlet.http.Part;

/** The jakarta.servlet twin of {@link com.zoho.waf.plugin.servlet.WAFPartFormData} */
public class JakartaWAFPartFormData extends FormData {

	public JakartaWAFPartFormData(Part part) throws IOException {
		this.fieldName = part.getName();
		this.fileName = part.getSubmittedFileName();
		this.contentType = part.getContentType();
		this.headers = new HashMap<>();
		for (String name : part.getHeaderNames()) {
			// A header sent more than once keeps all its values in one array.
			headers.put(name, part.getHeaders(name).toArray(new String[0]));
		}
		// The stream is only kept here; whoever reads the form data reads the content.
		this.inputStream = part.getInputStream();
	}
}
