package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.TypeDefinition;

/**
 * Gives a property's name and type. Learning is refused unless an implementation overrides
 * isAllowedForLearn.
 */
public interface Property {

	String getName();

	TypeDefinition.TYPE getPropertyType();

	default boolean isAllowedForLearn() {
		return false;
	}
}
