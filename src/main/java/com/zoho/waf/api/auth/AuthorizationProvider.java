package com.zoho.waf.api.auth;

import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.AuthorizationRule;

/**
 * Decides whether the authenticated principal of a request may call an API.
 */
public interface AuthorizationProvider {

	public boolean authorize(AuthorizationRule rule, AuthenticateAPI input, WAFAppHttpAPI httpAPI);

	public String getProviderName();
}
