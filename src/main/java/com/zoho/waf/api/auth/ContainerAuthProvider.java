package com.zoho.waf.api.auth;

import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthorizationRule;

/**
 * The provider of rules that name none: the request is authenticated when it has a principal (set by the
 * container or by a filter before the WAF), and authorized when the principal holds one of the rule's permissions.
 */
class ContainerAuthProvider implements AuthenticationProvider, AuthorizationProvider {

	static final String NAME = "container";

	@Override
	public boolean authenticate(AuthenticationRule authenticationRule, AuthenticateAPI input) {
		return input.isAuthenticated() || input.getUserPrincipal() != null;
	}

	@Override
	public boolean authorize(AuthorizationRule rule, AuthenticateAPI input, WAFAppHttpAPI httpAPI) {
		if (rule.getPermissions() != null) {
			for (String permission : rule.getPermissions()) {
				if (input.isUserAuthorized(permission)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String getProviderName() {
		return NAME;
	}
}
