/*
 * Wraps one Character as a StringDefinition that keeps no parsed components; setting one does
 * nothing, reading one returns null, and the size is always 1.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.StringDefinition;
import com.zoho.waf.core.validator.ParsedObject;

public class CharacterType implements StringDefinition {
	
	Character value;

	public CharacterType(Character value) {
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
	public Character getValue() {
		return value;
	}

	@Override
	public long getSize() {
		return 1L;
	}
}
