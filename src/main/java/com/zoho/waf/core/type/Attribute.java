/*
 * Names an attribute and its accepted reference format; accepted reference values default to null.
 */
package com.zoho.waf.core.type;

import java.util.Collection;

public interface Attribute {
	
	default Collection<Object> getAcceptReferenceValues() {
		return null;
	}

	public String getName();

	public ReferenceFormat getAcceptReferenceFormat();
	
}
