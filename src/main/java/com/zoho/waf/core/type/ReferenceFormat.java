package com.zoho.waf.core.type;

/**
 * Supplies the format string of a reference, as listed by an operator's accepted formats.
 */
public interface ReferenceFormat {
	
	String getFormat();

}
