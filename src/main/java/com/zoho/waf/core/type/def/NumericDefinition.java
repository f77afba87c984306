package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.ReferenceFormat;

/**
 * Adds RANGE as a reference format for numeric values; all other behaviour comes from
 * StringDefinition.
 */
public interface NumericDefinition extends StringDefinition {

	public enum NUMERIC_REFERENCE_FORMAT implements ReferenceFormat {
		RANGE;

		@Override
		public String getFormat() {
			return name();
		}
	}

}
