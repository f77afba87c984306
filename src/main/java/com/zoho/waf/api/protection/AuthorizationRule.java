/*
 * Protection rule describing an authorization check: which provider decides, which operation is
 * performed, which permissions apply and for which principal. Fields are parsed from a DataFormat
 * when the rule is built or updated. getData serialises them back and emits only the fields that
 * are set.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.Arrays;
import java.util.List;

public class AuthorizationRule extends HttpAPIProtectionRule {
    public enum OPERATION {
        READ, CREATE, UPDATE, DELETE;
    }

    public enum DATA_FIELD_NAME {
        AUTHORIZATION_PROVIDER, OPERATION, PERMISSIONS, PRINCIPAL
    }

    private String authorizationProvider;
    private OPERATION operation;
    /**
     * The raw permissions text is kept as configured, so getData writes back exactly what was read
     * rather than a rejoined list.
     */
    private String permissionAsString;
    private List<String> permissions;
    private String principal;


    public AuthorizationRule(WAFApp app, DataFormat data) throws RuleException, APIException {
        super(app, data);
        String authorizationProvider = data.getString(DATA_FIELD_NAME.AUTHORIZATION_PROVIDER.name());
        if (authorizationProvider != null) {
            this.authorizationProvider = authorizationProvider;
        }
        permissionAsString = data.getString(DATA_FIELD_NAME.PERMISSIONS.name());
        if (permissionAsString != null) {
            // The text is split on commas with no trimming, so "READ,WRITE" gives [READ, WRITE],
            // but "READ, WRITE" keeps a leading space in the second entry. Arrays.asList returns a
            // fixed-size list.
            this.permissions = Arrays.asList(permissionAsString.split(","));
        }
        String operationName = data.getString(DATA_FIELD_NAME.OPERATION.name());
        if (operationName != null) {
            // Case is normalised before the lookup, and a name outside READ, CREATE, UPDATE and
            // DELETE makes valueOf throw IllegalArgumentException.
            operation = OPERATION.valueOf(StringUtil.toUpperCase(operationName));
        }
        String principal = data.getString(DATA_FIELD_NAME.PRINCIPAL.name());
        if (principal != null) {
            // The principal is stored upper-cased, so getData writes back the upper-cased form,
            // not the original text.
            this.principal = StringUtil.toUpperCase(principal);
        }
    }

    @Override
    public void update(DataFormat data) throws RuleException, APIException {
        // Each absent field is reset to null here, so an update fully replaces the previous
        // configuration instead of merging with it.
        super.update(data);
        this.authorizationProvider = data.getString(DATA_FIELD_NAME.AUTHORIZATION_PROVIDER.name());
        permissionAsString = data.getString(DATA_FIELD_NAME.PERMISSIONS.name());
        if (permissionAsString != null) {
            permissions = Arrays.asList(permissionAsString.split(","));
        } else {
            permissions = null;
        }
        String operationName = data.getString(DATA_FIELD_NAME.OPERATION.name());
        if (operationName != null) {
            operation = OPERATION.valueOf(StringUtil.toUpperCase(operationName));
        } else {
            operation = null;
        }
        String principal = data.getString(DATA_FIELD_NAME.PRINCIPAL.name());
        if (principal != null) {
            this.principal = StringUtil.toUpperCase(principal);
        } else {
            this.principal = null;
        }
    }

    public String getAuthorizationProvider() {
        return authorizationProvider;
    }

    /**
     * Null when no PERMISSIONS value was given.
     */
    public List<String> getPermissions() {
        return permissions;
    }

    public String getPrincipal() {
        return principal;
    }

    /**
     * Returns the parsed operation, or null when none was configured.
     */
    public OPERATION getFieldNameOperation() {
        return operation;
    }

    @Override
    public DataFormat getData(FormatFactory format) {
        DataFormat data = super.getData(format);
        if (authorizationProvider != null) {
            data.put(DATA_FIELD_NAME.AUTHORIZATION_PROVIDER.name(), this.authorizationProvider);
        }
        if (operation != null) {
            data.put(DATA_FIELD_NAME.OPERATION.name(), operation.name());
        }
        if (permissionAsString != null) {
            data.put(DATA_FIELD_NAME.PERMISSIONS.name(), this.permissionAsString);
        }
        if (principal != null) {
            data.put(DATA_FIELD_NAME.PRINCIPAL.name(), this.principal);
        }
        return data;
    }
}
