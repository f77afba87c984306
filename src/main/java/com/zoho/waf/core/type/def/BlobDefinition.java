/*
 * Declares the properties of binary content, each looked up by its name: a maximum size typed as
 * LONG and a MIME type typed as STRING.
 */
package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Property;

/**
 * Binary content, limited by size and MIME type.
 */
public interface BlobDefinition extends TypeDefinition {

	public enum BLOB_PROPERTY implements Property {
		MAX_SIZE ("MAX_SIZE", TypeDefinition.TYPE.LONG),
		MIME_TYPE ("MIME_TYPE", TypeDefinition.TYPE.STRING),
		;

		private String name;
		private TypeDefinition.TYPE type;

		BLOB_PROPERTY (String name, TypeDefinition.TYPE type) {
			this.name = name;
			this.type = type;
		}

		public String getName () {
			return this.name;
		}

		public TypeDefinition.TYPE getPropertyType() {
			return this.type;
		}
	}
}
