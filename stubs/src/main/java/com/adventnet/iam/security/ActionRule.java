/*
 * Stand-in for the older Zoho security framework's ActionRule (vendor-private, not available here): the rule of one
 * action of a URL, here only its authentication mode.
 */
package com.adventnet.iam.security;

public class ActionRule {

	private String authentication;

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public String getAuthentication() {
		return authentication;
	}
}
