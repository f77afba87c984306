package com.zoho.waf.api.auth;

import com.zoho.waf.api.protection.AuthenticationRule;

/**
 * Decides whether a request is authenticated; on success it sets the request's principal.
 */
public interface AuthenticationProvider {

	public boolean authenticate(AuthenticationRule authenticationRule, AuthenticateAPI input);

	public String getProviderName();
}
