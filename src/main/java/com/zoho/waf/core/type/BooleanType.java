/*
 * Wraps a boolean as a StringDefinition that keeps no parsed components: setting one does nothing
 * and reading one returns null.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.validator.ParsedObject;

public class BooleanType implements StringDefinition {

	Boolean value;

	public BooleanType(boolean value) {
		this.value = value;
	}

	@Override
	public void setParsedComponentValue(Component key, ParsedObject parsedComponent) {
	}

	@Override
	public ParsedObject getParsedComponentValue(Component key) {
		return null;
	}

	@Override
	public Boolean getValue() {
		return value;
	}

	@Override
	public long getSize() {
		// Size is the length of the text form: 4 for true, 5 for false.
		return value ? (short) 4 : (short) 5;
	}
}
