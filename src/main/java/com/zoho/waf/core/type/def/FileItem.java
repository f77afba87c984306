package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.validator.ParsedObject;

import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Base of the files the WAF checks: an uploaded file or a file on disk.
 */
public abstract class FileItem implements FileDefinition {

	private final String fileName;
	protected Object content;

	protected FileItem(String fileName, InputStream content) {
		this.fileName = fileName;
		this.content = content;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public String getFileExtension() {
		return fileName == null ? null : FilenameUtils.getExtension(fileName);
	}

	/** No file is known to be malicious before it is scanned: the malware scan of an uploaded file gives the verdict */
	@Override
	public Object getProperty(Property property) {
		return property == FILE_PROPERTY.MALICIOUS ? Boolean.FALSE : FileDefinition.super.getProperty(property);
	}

	@Override
	public void setParsedComponentValue(Component component, ParsedObject parsedObject) {
	}

	@Override
	public ParsedObject getParsedComponentValue(Component component) {
		if (component == FILE_COMPONENT.FILE_NAME) {
			return new ParsedObject(getFileName());
		}
		return null;
	}

	@Override
	public void setValidatedComponentValue(Component component, Object value) {
	}

	@Override
	public Object getValidatedComponentValue(Component component) {
		if (component == FILE_COMPONENT.FILE_NAME) {
			return getFileName();
		}
		return null;
	}
}
