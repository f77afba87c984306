package com.zoho.waf.plugin.servlet;

import com.zoho.waf.core.type.FormData;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.Part;

/**
 * A part of a multipart request as the agent's form data: its field, the submitted file name, content type, headers
 * and content.
 */
public class WAFPartFormData extends FormData {

	public WAFPartFormData(Part part) throws IOException {
		this.fieldName = part.getName();
		this.fileName = part.getSubmittedFileName();
		this.contentType = part.getContentType();
		this.headers = new HashMap<>();
		for (String name : part.getHeaderNames()) {
			headers.put(name, part.getHeaders(name).toArray(new String[0]));
		}
		this.inputStream = part.getInputStream();
	}
}
