package com.zoho.waf.core.util;

import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.constant.CommonConstant;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a multipart/form-data body. Parts are written in map order, each opened by "--" plus the
 * boundary, and the body is ended by "--" plus the boundary plus "--".
 */
public class MultiPartFormData {

	/**
	 * The line separator for multipart/form-data.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * The boundary string, derived from the current time.
	 */
	private String boundary = Long.toHexString(System.currentTimeMillis());

	/**
	 * The form data map, each field name encapsulates a list of
	 * {@link FormDataDefinition}.
	 */
	private Map<String, List<FormDataDefinition>> formDataMap;

	/**
	 * Building an empty {@link MultiPartFormData}.
	 */
	public MultiPartFormData() {
		formDataMap = new LinkedHashMap<>();
	}

	/**
	 * Building from a {@link Map} of {@link FormDataDefinition}.
	 * 
	 * @param formDataMap the {@link Map} of {@link FormDataDefinition}.
	 */
	public MultiPartFormData(Map<String, List<FormDataDefinition>> formDataMap) {
		// The map reference is kept as given, so later changes to it change what is written. A
		// null collection passed to the other constructor arrives here as null.
		this.formDataMap = formDataMap;
	}

	/**
	 * Building from a {@link Collection} of {@link FormDataDefinition}.
	 * 
	 * @param parts the {@link Collection} of {@link FormDataDefinition}.
	 */
	public MultiPartFormData(Collection<FormDataDefinition> parts) {
		// Parts without a field name are dropped. The rest are grouped by field name in first-seen
		// order.
		this(convertToMap(parts));
	}

	/**
	 * Get the {@code boundary}.
	 * 
	 * @return String boundary.
	 */
	public String getBoundary() {
		return boundary;
	}

	/**
	 * Get the {@link Map} of {@link FormDataDefinition}.
	 * 
	 * @return Map of {@link FormDataDefinition}.
	 */
	public Map<String, List<FormDataDefinition>> getFormDataMap() {
		return formDataMap;
	}

	/**
	 * Add a list of {@link FormDataDefinition}, by the given field name.
	 * 
	 * @param fieldName The field name.
	 * @param formData  The {@link FormDataDefinition}s.
	 */
	public void addFormData(String fieldName, List<FormDataDefinition> formData) {
		if (formDataMap.containsKey(fieldName)) {
			// The new parts come before the existing ones: existing [a] plus added [b] is stored
			// as [b, a]. The passed list is modified and becomes the stored list.
			formData.addAll(formDataMap.get(fieldName));
		}

		formDataMap.put(fieldName, formData);
	}

	/**
	 * Write the {@link MultiPartFormData} into the given stream.
	 * 
	 * @param stream The {@link OutputStream}.
	 * 
	 * @throws IOException Exception occurs while writing data.
	 */
	public void write(OutputStream stream) throws IOException {
		DataOutputStream outputStream = null;

		try {
			outputStream = new DataOutputStream(stream);

			for (List<FormDataDefinition> partList : formDataMap.values()) {
				for (FormDataDefinition part : partList) {
					// A part without a file name is sent as a text field, and its whole stream is
					// read into memory first.
					if (part.getFileName() == null) {

						byte[] content = null;
						if (part.getInputStream() != null) {
							content = WAFCommonUtil.toByteArray(part.getInputStream());
						}
						addFormData(part.getFieldName(), content, outputStream);
					} else {
						addFileFormData(part, outputStream);
					}
				}
			}

			// Ending the form data.
			outputStream.writeBytes("--" + boundary + "--" + CRLF);

			outputStream.flush();
		} finally {
			if (outputStream != null) {
				// Closing the DataOutputStream also closes the caller's stream, so a stream can
				// receive only one body.
				outputStream.close();
			}
		}
	}

	/**
	 * Add a {@link FormDataDefinition} which is a File into the given
	 * {@link DataOutputStream}.
	 * 
	 * @param part         The {@link FormDataDefinition}.
	 * @param outputStream The {@link DataOutputStream}.
	 * 
	 * @throws IOException Exception occurs while writing data.
	 */
	private void addFileFormData(FormDataDefinition part, DataOutputStream outputStream) throws IOException {
		InputStream inputStream = null;

		try {
			outputStream.writeBytes("--" + boundary + CRLF);

			outputStream.writeBytes("Content-Disposition: form-data; name=\"" + part.getFieldName() + "\"");

			outputStream.writeBytes("; filename=\"");
			// Written as encoded bytes because writeBytes keeps only the low byte of each char,
			// which would corrupt non-ASCII file names.
			outputStream.write(part.getFileName().getBytes(CommonConstant.STD_CHARSET));
			outputStream.writeBytes("\"" + CRLF);

			// Adding the content type.
			if (part.getContentType() != null) {
				outputStream.writeBytes("Content-Type: " + part.getContentType() + CRLF);
			}

			// The empty line ends the part headers; the content must follow it directly.
			outputStream.writeBytes(CRLF);

			outputStream.flush();

			inputStream = part.getInputStream();
			if (inputStream != null) {
				// File content is copied in 4096-byte chunks, so it is never held in memory whole.
				byte[] buffer = new byte[4096];

				int bytesRead = -1;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			}

			outputStream.writeBytes(CRLF);
			outputStream.flush();
		} finally {
			if (inputStream != null) {
				// The part's stream is consumed and closed even when writing fails, so the same
				// part cannot be written twice.
				inputStream.close();
			}
		}
	}

	/**
	 * Add a field value into the given {@link DataOutputStream}.
	 * 
	 * @param name         The field name.
	 * @param value        The field value.
	 * @param outputStream The {@link DataOutputStream}.
	 * 
	 * @throws IOException Exception occurs while writing data.
	 */
	private void addFormData(String name, byte[] value, DataOutputStream outputStream) throws IOException {
		outputStream.writeBytes("--" + boundary + CRLF);

		outputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF);

		// Text fields always declare STD_CHARSET, whatever the part says.
		outputStream.writeBytes("Content-Type: text/plain; charset=" + CommonConstant.STD_CHARSET + CRLF);
		outputStream.writeBytes(CRLF);
		if (value != null) {
			outputStream.write(value);
		}
		outputStream.writeBytes(CRLF);
		outputStream.flush();
	}

	/**
	 * Does the conversion of {@link Collection} of {@link FormDataDefinition} to
	 * {@link Map} of {@link FormDataDefinition}.
	 * 
	 * @param partList The {@link Collection} of {@link FormDataDefinition}.
	 * 
	 * @return {@link Map} of {@link FormDataDefinition}.
	 */
	private static Map<String, List<FormDataDefinition>> convertToMap(Collection<FormDataDefinition> partList) {
		if (partList != null) {
			Map<String, List<FormDataDefinition>> parts = new LinkedHashMap<>();

			for (FormDataDefinition part : partList) {

				if (part.getFieldName() != null) {
					parts.computeIfAbsent(part.getFieldName(), k -> new ArrayList<>()).add(part);

				}
			}

			return parts;
		}

		// A null collection yields a null map rather than an empty one.
		return null;
	}
}
