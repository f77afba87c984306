/*
 * Describes a named, indexed component with a string value and a learn-allowed flag.
 */
package com.zoho.waf.core.type;

public interface Component {

	public String getValue();

	public int getIndex();

	public boolean isAllowedForLearn();
	
	public String getName();
}
