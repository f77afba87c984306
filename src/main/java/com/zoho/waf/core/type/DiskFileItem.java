/*
 * Represents a file on disk as a FileItem with a fixed access type and a directory first taken
 * from the file's parent. File text is read on the first getContent call and cached in the
 * inherited content field. DIRECTORY components are parsed lazily and cached in a map, while other
 * components are handed to the superclass.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.DiskFileDefinition;
import com.zoho.waf.core.type.def.FileItem;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiskFileItem extends FileItem implements DiskFileDefinition {

	private static final Logger LOGGER = Logger.getLogger(DiskFileItem.class.getName());

	private DiskFileDefinition.ACCESS_TYPE accessType;

	private final File file;

	private String directory;
	
	private Map<Component, ParsedObject> parsedComponents;

	public DiskFileItem(File file, DiskFileDefinition.ACCESS_TYPE accessType) {
		// Content starts null, so the file is not read until it is asked for; the directory is
		// null when the file has no parent.
		super(file.getName(), null);
		this.file = file;
		this.accessType = accessType;
		setDirectory(file.getParent());
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	@Override
	public String getDirectory() {
		return directory;
	}

	@Override
	public Object getContent() {
		// A failed read leaves content null, so each later call tries reading the file again.
		if (content == null) {
			content = getParsedContentObject();
		}
		return content;
	}

	private Object getParsedContentObject() {
		try {
			return FileUtil.readFileAsString(file);
		} catch (IOException ex) {
			// The IOException itself is not logged, and the caller receives null content instead
			// of an exception.
			LOGGER.log(Level.SEVERE, "Content parsing from file failed");
		}
		return null;
	}

	@Override
	public DiskFileDefinition.ACCESS_TYPE getAccessType() {
		return accessType;
	}

	@Override
	public Object getProperty(Property key) {
		// READ, CREATE and UPDATE each yield true only when they match the access type given at
		// construction; any other key yields null rather than false.
		if (key instanceof DiskFileDefinition.DISK_FILE_PROPERTY) {
			DiskFileDefinition.DISK_FILE_PROPERTY property = (DiskFileDefinition.DISK_FILE_PROPERTY) key;
			switch (property) {
			case READ:
				return getAccessType() == DiskFileDefinition.ACCESS_TYPE.READ;
			case CREATE:
				return getAccessType() == DiskFileDefinition.ACCESS_TYPE.CREATE;
			case UPDATE:
				return getAccessType() == DiskFileDefinition.ACCESS_TYPE.UPDATE;
			}
		}
		return null;
	}
	
	@Override
	public void setParsedComponentValue(Component key, ParsedObject parsedComponent) {
		// Only disk-file components are stored; any other key is dropped without error.
		if (key instanceof DiskFileDefinition.DISK_FILE_COMPONENT) {
			if (parsedComponents == null) {
				parsedComponents = new HashMap<>();
			}
			parsedComponents.put(key, parsedComponent);
		}
	}

	@Override
	public ParsedObject getParsedComponentValue(Component key) {
		if (key instanceof DiskFileDefinition.DISK_FILE_COMPONENT) {
			final DiskFileDefinition.DISK_FILE_COMPONENT diskFileComp = (DiskFileDefinition.DISK_FILE_COMPONENT) key;
			// A cached entry wins; otherwise DIRECTORY is wrapped from getDirectory and any other
			// disk-file component is wrapped as null, then cached so later calls return the same
			// object.
			ParsedObject parsedObject = parsedComponents == null ? null : parsedComponents.get(diskFileComp);
			if (parsedObject == null) {
				Object parsedVal = null;
				switch (diskFileComp) {
				case DIRECTORY:
					parsedVal = getDirectory();
					break;
				}
				parsedObject = new ParsedObject(parsedVal);
				setParsedComponentValue(diskFileComp, parsedObject);
			}
			return parsedObject;
		}
		return super.getParsedComponentValue(key);
	}

	@Override
	public void setValidatedComponentValue(Component key, Object value) {
	}

	@Override
	public Object getValidatedComponentValue(Component key) {
		if (key instanceof DiskFileDefinition.DISK_FILE_COMPONENT) {
			final DiskFileDefinition.DISK_FILE_COMPONENT diskFileComp = (DiskFileDefinition.DISK_FILE_COMPONENT) key;
			switch (diskFileComp) {
			case DIRECTORY:
				return getDirectory();
			}
		}
		return null;
	}
}
