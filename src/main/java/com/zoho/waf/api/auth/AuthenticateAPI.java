package com.zoho.waf.api.auth;

import java.security.Principal;

/**
 * The request as authentication and authorization providers see it.
 */
public interface AuthenticateAPI {

	public Principal getUserPrincipal();

	public void setUserPrincipal(Principal principal);

	public boolean isAuthenticated();

	public boolean isUserAuthorized(String role);
}
