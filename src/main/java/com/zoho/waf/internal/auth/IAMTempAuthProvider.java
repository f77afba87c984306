/*
 * Authenticates a request through an external security filter that is reached only by reflection,
 * then exposes the result as a WAF user principal. authenticate gets the filter config from the
 * request's agent and asks it for an authentication provider. It calls that provider with a
 * security request wrapper, built by reflection, that carries an action rule for the rule's auth
 * mode. On success, setUserPrincipal reads roles and the user id back from that same wrapper, adds
 * the current user and ticket, and stores an IAMUserPrincipal on the WAF request. The wrapper is
 * cached per instance, so one instance serves one request.
 */
package com.zoho.waf.internal.auth;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.zoho.waf.api.auth.AuthenticateAPI;
import com.zoho.waf.api.auth.SessionToken;
import com.zoho.waf.api.auth.Token;
import com.zoho.waf.api.auth.UserPrincipal;
import com.zoho.waf.api.protection.AuthenticationRule;
import com.zoho.waf.internal.SecurityRequestWrapper;
import com.zoho.waf.internal.WAFAgentV0;
import com.zoho.waf.plugin.servlet.WAFRequestWrapper;
import com.zoho.waf.util.StringUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IAMTempAuthProvider {
    private static final Logger LOGGER = Logger.getLogger(IAMTempAuthProvider.class.getName());
    /**
     * Fully qualified names of the classes loaded by reflection. If any is missing at runtime, the
     * exception is logged by authenticate and turned into false.
     */
    private static String configInitializerClassName = "com.adventnet.iam.security.SecurityFilterProperties";
    private static String authProviderClassName = "com.adventnet.iam.filter.AuthenticationProviderImpl";
    private static String securityRequestWrapperClassName = "com.adventnet.iam.security.SecurityRequestWrapper";
    private static String actionRuleClassName = "com.adventnet.iam.security.ActionRule";

    /**
     * Built lazily by getWAFAgentV0Request and then reused. setUserPrincipal does nothing while it
     * is null.
     */
    private HttpServletRequest secrequestWrapper;
    private String contextPath;
    private WAFRequestWrapper httpRequest;

    public IAMTempAuthProvider(WAFRequestWrapper httpRequest) {
        this.httpRequest = httpRequest;
    }

    public boolean authenticate(AuthenticationRule authenticationRule) {
        try {
            // Requests that are not SecurityRequestWrapper instances fail this cast, land in the
            // catch and give false.
            SecurityRequestWrapper requestWrapper = (SecurityRequestWrapper) httpRequest;
            WAFAgentV0 wafagentv0 = requestWrapper.getWafAgentV0();
            Object filterConfig = wafagentv0.getConfigInstance();
            // Without a filter configuration there is no provider to ask, so the request is
            // refused.
            if (filterConfig == null) {
                return false;
            }
            // Must be set before getWAFAgentV0Request runs, because that method copies it onto the
            // request as an attribute.
            setContextPath(wafagentv0.getContextPath());
            Class<?> configInitializerClas = Class.forName(configInitializerClassName);
            Class<?> authImplClas = Class.forName(authProviderClassName);
            // The provider object comes from the config instance. Its authenticate is then called
            // with the wrapped request and the WAF response.
            Object impl = configInitializerClas.getMethod("getAuthenticationProvider").invoke(filterConfig, null);
            boolean result = (boolean) authImplClas.getMethod("authenticate", HttpServletRequest.class, HttpServletResponse.class).invoke(impl, getWAFAgentV0Request(authenticationRule), getResponse());
            if (!result) {
                return false;
            }
            // Reached only when the provider returned true, so only authenticated requests get a
            // principal.
            setUserPrincipal();
            return true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in authentication :: {0} ", e.getMessage());
        }
        return false;
    }

    /**
     * Set together with secrequestWrapper. setUserPrincipal needs it to look up the wrapper's
     * getter methods.
     */
    Class<?> secrequestWrapperClass;

    public HttpServletRequest getWAFAgentV0Request(AuthenticationRule authenticationRule) throws Exception {
        // Returns the cached wrapper, so the action rule from the first call stays in place on
        // later calls.
        if (secrequestWrapper != null) {
            return secrequestWrapper;
        }
        httpRequest.setAttribute("ZSEC_CONTEXT_PATH", contextPath);
        secrequestWrapperClass = Class.forName(securityRequestWrapperClassName);
        Constructor<HttpServletRequest> constructor = (Constructor<HttpServletRequest>) secrequestWrapperClass.getDeclaredConstructor(HttpServletRequest.class);
        // setAccessible lets the declared constructor and the init method be called even if they
        // are not public.
        constructor.setAccessible(true);
        secrequestWrapper = constructor.newInstance(httpRequest);


        // init runs once, right after construction and before the rule attribute is set.
        Method method = secrequestWrapperClass.getDeclaredMethod("init", null);
        method.setAccessible(true);
        method.invoke(secrequestWrapper, null);


        secrequestWrapper.setAttribute("urlrule", getActionRule(authenticationRule));
        return secrequestWrapper;
    }

    private Object getActionRule(AuthenticationRule authenticationRule) throws Exception {
        Class<?> actionRuleClass = Class.forName(actionRuleClassName);
        Object ac = actionRuleClass.getDeclaredConstructor().newInstance();
        // The auth mode's enum name is lowercased, so a constant named OPTIONAL would be passed as
        // optional.
        actionRuleClass.getMethod("setAuthentication", String.class).invoke(ac, StringUtil.toLowerCase(authenticationRule.getAuthMode().name()));
        return ac;
    }

    public HttpServletResponse getResponse() {
        return (HttpServletResponse) httpRequest.getResponse();
    }


    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setUserPrincipal() throws Exception {
        if (secrequestWrapper != null) {
            // Roles and remote user come from the same wrapper the provider authenticated, so they
            // reflect that call's outcome.
            List roles = (List) secrequestWrapperClass.getMethod("getRoles", null).invoke(secrequestWrapper, null);
            String orgUser = (String) secrequestWrapperClass.getMethod("getOrgUser", null).invoke(secrequestWrapper, null);
            String userId = (String) secrequestWrapperClass.getMethod("getRemoteUser", null).invoke(secrequestWrapper, null);
            // The current user and ticket come from IAMUtil, and the ticket becomes the
            // principal's session token.
            User user = IAMUtil.getCurrentUser();
            String ticket = IAMUtil.getCurrentTicket();
            SessionToken sessionToken = new SessionToken(ticket);
            IAMUserPrincipal principal = new IAMUserPrincipal(sessionToken, user, roles, userId);
            ((AuthenticateAPI) httpRequest).setUserPrincipal(principal);
        }
    }


    /**
     * Adapts the filter's User to UserPrincipal. Identity fields delegate to the wrapped User,
     * while roles and name come from the wrapper values passed in.
     */
    public static class IAMUserPrincipal extends UserPrincipal {
        private User user;
        private List roles;
        private String userId;

        public IAMUserPrincipal(Token token, User user, List roles, String userId) {
            super(token);
            this.user = user;
            this.roles = roles;
            this.userId = userId;
        }

        @Override
        public String getUserID() {
            return user.getZuid();
        }

        @Override
        public String getEmailAddress() {
            return user.getVerifiedPrimaryEmail();
        }

        @Override
        public long getUserRegisteredTime() {
            return user.getRegisteredTime();
        }

        @Override
        public String getOrgID() {
            return user.getZoid();
        }

        @Override
        public List<String> getRoles() {
            return roles;
        }

        @Override
        public String getName() {
            // Returns the remote user id read from the wrapper, not a field of the User object.
            return userId;
        }
    }
}
