/*
 * Stand-in for the older Zoho security framework's SecurityFilterProperties (vendor-private, not available here),
 * which the WAF agent's WAFAgentV0 and IAM provider reach by reflection. The older framework is not rebuilt: it
 * has no URL rules of its own, and authenticates through IAM.
 */
package com.adventnet.iam.security;

import com.adventnet.iam.filter.AuthenticationProviderImpl;

import java.util.Collection;
import java.util.Collections;

import javax.servlet.FilterConfig;

public class SecurityFilterProperties {

	private final FilterConfig filterConfig;

	private SecurityFilterProperties(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	public static SecurityFilterProperties initForWAFNG(FilterConfig filterConfig) {
		return new SecurityFilterProperties(filterConfig);
	}

	public AuthenticationProviderImpl getAuthenticationProvider() {
		return new AuthenticationProviderImpl();
	}

	public Collection<Object> getAllURLRule() {
		return Collections.emptyList();
	}
}
