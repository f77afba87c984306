/*
 * Gives the parameter rule for a given parameter name.
 */
package com.zoho.waf.api.http;

public interface HttpComponentRuleLookup {
	 WAFAppHttpAPIParam getByName(String name);
}
