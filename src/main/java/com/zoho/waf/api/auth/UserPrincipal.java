package com.zoho.waf.api.auth;

import java.util.List;

/**
 * An authenticated user.
 */
public abstract class UserPrincipal extends WAFPrincipal {

	protected UserPrincipal(Token token) {
		super(token);
	}

	public abstract String getUserID();

	public abstract String getEmailAddress();

	/** Used as the salt of the user's CSRF token */
	public abstract long getUserRegisteredTime();

	public abstract String getOrgID();

	public abstract List<String> getRoles();
}
