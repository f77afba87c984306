/*
 * Connects the WAF authentication and authorization hooks to a per-request IAMTempAuthProvider.
 * authenticate passes each HTTP request to a new helper, which stores a UserPrincipal on the
 * request when authentication succeeds. authorize later reads that principal's roles and grants
 * access when any rule permission is among them. Both methods refuse inputs that are not HTTP
 * request definitions, and authorize only finds roles after authenticate has stored a principal
 * for the same request.
 */
package com.zoho.waf.internal.auth;

import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.AuthenticationProvider;
import com.zoho.waf.api.auth.AuthorizationProvider;
import com.zoho.waf.api.auth.PRINCIPAL_TYPE;
import com.zoho.waf.api.auth.UserPrincipal;
import com.zoho.waf.api.http.WAFAppHttpAPI;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.api.protection.AuthorizationRule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;

import java.security.Principal;
import java.util.List;
import java.util.logging.Logger;

public class IAMAuthenticationProvider implements AuthorizationProvider, AuthenticationProvider {
    private static final Logger LOGGER = Logger.getLogger(IAMAuthenticationProvider.class.getName());
    private static final String ZOHO_IAM = "zoho_iam";

    @Override
    public boolean authenticate(AuthenticationRule authenticationRule, AuthenticateAPI input) {
        if (input instanceof HttpRequestDefinition) {
            // A new helper is made for each call, so the wrapper and context path it caches belong
            // to this request only. The cast requires the request definition to also be a
            // WAFRequestWrapper.
            IAMTempAuthProvider authProvider = new IAMTempAuthProvider((WAFRequestWrapper) input);
            return authProvider.authenticate(authenticationRule);
        }
        return false;
    }

    @Override
    public String getProviderName() {
        return ZOHO_IAM;

    }

    @Override
    public boolean authorize(AuthorizationRule rule, AuthenticateAPI input, WAFAppHttpAPI httpAPI) {
        if (input instanceof HttpRequestDefinition) {
            Principal principal = input.getUserPrincipal();
            // Only rules whose principal names the USER type are checked, and one matching
            // permission is enough: permissions [read, admin] against roles [admin] return true.
            // Null roles or no match fall through to false.
            if (PRINCIPAL_TYPE.USER.name().equals(rule.getPrincipal()) && principal instanceof UserPrincipal) {
                UserPrincipal userPrincipal = (UserPrincipal) principal;
                List roles = userPrincipal.getRoles();
                if (roles != null) {
                    for (String permission : rule.getPermissions()) {
                        if (roles.contains(permission)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
