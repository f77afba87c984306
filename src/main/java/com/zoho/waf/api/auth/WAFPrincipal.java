package com.zoho.waf.api.auth;

import java.security.Principal;

/**
 * The authenticated party of a request, with the token it was authenticated by.
 */
public abstract class WAFPrincipal implements Principal {

	private final Token token;

	protected WAFPrincipal(Token token) {
		this.token = token;
	}

	public Token getToken() {
		return token;
	}
}
