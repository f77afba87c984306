/*
 * Adds CORS response headers to a request whose Origin header differs from the server name, using
 * the response headers configured on the rule. The allow-origin header is set only when the origin
 * matches the rule's list. Preflight requests can also have their response marked committed. The
 * check never rejects a request.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;

import java.util.Arrays;
import java.util.Map;

public class CORSAPIProtectionValidator extends APIProtectionValidator {
    private static final String CORS_PRIMARY_HEADER_NAME = "Access-Control-Allow-Origin"; // NO I18N
    private static final String PREFLIGHT_METHOD_HEADER_NAME = "access-control-request-method"; // NO I18N
    private static final String OPTIONS_METHOD = "OPTIONS"; // NO I18N

    private CORSAPIProtectionRule config;
    private HttpRequestDefinition request;

    public CORSAPIProtectionValidator(CORSAPIProtectionRule config, HttpAPIDefinition apiDefinition) {
        super(config, apiDefinition);
        this.config = config;
        this.request = apiDefinition;
    }

    @Override
    public boolean checkProtection() {
        String host = request.getServerName();
        String origin = request.getHeader("Origin"); // NO I18N
        // A missing Origin also differs from the host, so such requests still get the other
        // configured headers, but no allow-origin value.
        if (!host.equals(origin)) { //CORS validation
            String methodRequestHeader = request.getHeader(PREFLIGHT_METHOD_HEADER_NAME);
            String method = request.getMethod();
            boolean isCorsPreflight = OPTIONS_METHOD.equals(method) && methodRequestHeader != null;

            HttpResponseDefinition response = request.getResponse();
            Map<String, String> headers = config.getResponseHeaders();
            // the rule's Access-Control-Allow-Origin lists the origins it answers (space-separated), or * for any
            String allowedOrigins = headers != null ? headers.get(CORS_PRIMARY_HEADER_NAME) : null;
            if (origin != null && allowedOrigins != null && (allowedOrigins.trim().equals("*") || Arrays.asList(allowedOrigins.trim().split("\\s+")).contains(origin))) {
                response.setHeader(CORS_PRIMARY_HEADER_NAME, origin);
            }

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // The configured origin list is never copied as is.
                    if (!CORS_PRIMARY_HEADER_NAME.equals(entry.getKey())) {
                        response.setHeader(entry.getKey(), entry.getValue());
                    }
                }
            }
            // Only a preflight, meaning OPTIONS with a requested-method header, is committed, and
            // only when the rule enables it.
            if (isCorsPreflight && config.isCommitPreFlight()) { //for pre-flight validation
                request.getResponse().setCommitted(true);
            }
        }
        return true;
    }
}
