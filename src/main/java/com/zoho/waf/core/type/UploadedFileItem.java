/*
 * Represents an uploaded file with two content types: the one declared by the upload and the one
 * TikaMimeParser detects from the stream. It also keeps the temporary file it was saved to. Both
 * content types are UPLOADED_FILE_COMPONENT values, wrapped and cached on first read. Other
 * component kinds are passed to FileItem. Validated values come straight from the fields, and
 * setting them has no effect.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.parser.file.TikaMimeParser;
import com.zoho.waf.core.type.def.FileItem;
import com.zoho.waf.core.type.def.UploadedFileDefinition;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.error.GeneralException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadedFileItem extends FileItem implements UploadedFileDefinition {

	private Map<Component, ParsedObject> parsedComponents;
	private String detectedContentType;
	private String uploadContentType;
	private File tmpFile;

	public UploadedFileItem(FormData formData, File file) throws GeneralException {
		super(formData.fileName, formData.inputStream);
		this.tmpFile = file;
		this.uploadContentType = formData.getContentType();
		// Detection runs inside the constructor, so a GeneralException from super or from the
		// parser propagates and no object is created.
		TikaMimeParser mimeParser = new TikaMimeParser(formData.inputStream, getFileName());
		this.detectedContentType = mimeParser.getMimeType();
	}
	
	/**
	 * Sets only the name. Both content types and the temporary file stay null unless
	 * setDetectedContentType is called afterwards.
	 */
	public UploadedFileItem(String fileName) {
		super(fileName,null);
	}

	public void setDetectedContentType(String detectedContentType) {
		this.detectedContentType = detectedContentType;
	}

	@Override
	public String getDetectedContentType() {
		return detectedContentType;
	}

	@Override
	public String getUploadContentType() {
		return uploadContentType;
	}

	public File getTmpFile() {
		return tmpFile;
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject componentValue) {

		if (component instanceof UPLOADED_FILE_COMPONENT) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(component, componentValue);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {

		if (component instanceof UPLOADED_FILE_COMPONENT) {
			UPLOADED_FILE_COMPONENT fileComponent = (UPLOADED_FILE_COMPONENT) component;
			// A cached wrapper is returned first. Otherwise a wrapper is created even around a
			// null content type and then cached.
			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(fileComponent);
			if (parsedObject == null) {
				Object object = null;
				switch (fileComponent) {
				case DETECTED_CONTENT_TYPE:
					object = getDetectedContentType();
					break;
				case UPLOAD_CONTENT_TYPE:
					object = getUploadContentType();
					break;
				default:
					break;
				}
				parsedObject = new ParsedObject(object);
				setParsedComponentValue(fileComponent, parsedObject);
			}
			return parsedObject;
		}
		// Component kinds other than UPLOADED_FILE_COMPONENT are resolved by FileItem.
		return super.getParsedComponentValue(component);
	}

	/**
	 * The body is empty, so validated values cannot be overridden through this method.
	 */
	@Override
	public void setValidatedComponentValue(Component component, Object value) {
	}

	@Override
	public Object getValidatedComponentValue(Component component) {
		if (component instanceof UPLOADED_FILE_COMPONENT) {
			UPLOADED_FILE_COMPONENT fileComponent = (UPLOADED_FILE_COMPONENT) component;
			switch (fileComponent) {
			case DETECTED_CONTENT_TYPE:
				return getDetectedContentType();
			case UPLOAD_CONTENT_TYPE:
				return getUploadContentType();
			default:
				break;
			}
		}
		return null;
	}
}
