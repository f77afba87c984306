/*
 * Describes an uploaded file as a file type with two more components, the detected and the
 * declared upload content type. Their indices are placed after the FILE_COMPONENT range so that a
 * single COMPONENTS map can hold both enums. The type reported is UPLOADED_FILE, and implementers
 * supply the two content-type accessors.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface UploadedFileDefinition extends FileDefinition {

	enum UPLOADED_FILE_COMPONENT implements Component {

		DETECTED_CONTENT_TYPE("detected_content_type", 0), UPLOAD_CONTENT_TYPE("upload_content_type", 1);

		private String name;
		private int index;

		// Indices follow the FILE_COMPONENT range so both sets can share one map
		private UPLOADED_FILE_COMPONENT(String name, int index) {
			this.name = name;
			// The base is the count of FILE_COMPONENT constants: with n of them,
			// DETECTED_CONTENT_TYPE gets n + 1 and UPLOAD_CONTENT_TYPE gets n + 2. This depends on
			// FileDefinition.FILE_COMPONENT being initialized when this enum is built.
			this.index = FileDefinition.FILE_COMPONENT.values().length + index + 1;
		}

		public String getName() {
			// Returns the constant name, such as "DETECTED_CONTENT_TYPE"; getValue returns the
			// lowercase string passed to the constructor.
			return name();
		}

		public int getIndex() {
			return index;
		}

		public String getValue() {
			return name;
		}

		public boolean isAllowedForLearn() {
			return true;
		}

	}

	/**
	 * Collectors.toMap throws IllegalStateException on a repeated key, so initialization fails if
	 * any FILE_COMPONENT index equals n + 1 or n + 2.
	 */
	static final Map<Integer, Component> COMPONENTS = Stream.concat(Stream.of(FileDefinition.FILE_COMPONENT.values()), Stream.of(UPLOADED_FILE_COMPONENT.values())).collect(Collectors.toMap(Component::getIndex, Function.identity()));

	public default Map<Integer, Component> getComponents() {
		return COMPONENTS;
	}

	public default TYPE getType() {
		return TypeDefinition.TYPE.UPLOADED_FILE;
	}

	public String getDetectedContentType();

	public String getUploadContentType();

}
