/*
 * Protection rule that holds how a request must be authenticated: a mode, a type and the name of
 * the provider that performs the check. Values are read from a DataFormat on construction and on
 * update. getData writes them back under the same field names, so a rule can be stored and
 * reloaded.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class AuthenticationRule extends HttpAPIProtectionRule {
    public enum AUTH_MODE {
        REQUIRED, OPTIONAL, PUBLIC;
    }

    public enum AUTH_TYPE {
        SESSION, TOKEN;
    }

    /**
     * The enum names double as the keys read from and written to the DataFormat.
     */
    private enum DATA_FIELD_NAME {
        AUTH_MODE, AUTH_TYPE,
        AUTHENTICATION_PROVIDER
    }

    private AUTH_MODE authMode;
    private AUTH_TYPE authType;
    private String authenticationProvider;


    public AuthenticationRule(WAFApp app, DataFormat data) throws RuleException, APIException {
        super(app, data);
        // Only a String value is parsed, and any other type leaves the field null. Case is
        // normalised, so "optional" becomes OPTIONAL, while a name that is not a constant makes
        // valueOf throw IllegalArgumentException.
        Object authModeValue = data.get(DATA_FIELD_NAME.AUTH_MODE.name());
        if (authModeValue instanceof String) {
            authMode = AUTH_MODE.valueOf(StringUtil.toUpperCase((String) authModeValue));
        }
        Object authTypeValue = data.get(DATA_FIELD_NAME.AUTH_TYPE.name());
        if (authTypeValue instanceof String) {
            authType = AUTH_TYPE.valueOf(StringUtil.toUpperCase((String) authTypeValue));
        }

        authenticationProvider = data.getString(DATA_FIELD_NAME.AUTHENTICATION_PROVIDER.name());
    }

    @Override
    public void update(DataFormat data) throws RuleException, APIException {
        // Unlike the constructor, update resets each field to null when its value is missing or
        // not a String, so nothing from the previous configuration survives.
        super.update(data);
        Object authModeValue = data.get(DATA_FIELD_NAME.AUTH_MODE.name());
        if (authModeValue instanceof String) {
            authMode = AUTH_MODE.valueOf(StringUtil.toUpperCase((String) authModeValue));
        } else {
            authMode = null;
        }

        Object authTypeValue = data.get(DATA_FIELD_NAME.AUTH_TYPE.name());
        if (authTypeValue instanceof String) {
            authType = AUTH_TYPE.valueOf(StringUtil.toUpperCase((String) authTypeValue));
        } else {
            authType = null;
        }
        authenticationProvider = data.getString(DATA_FIELD_NAME.AUTHENTICATION_PROVIDER.name());
    }

    @Override
    public void create() {

    }

    @Override
    public void update(Object entity) {

    }

    @Override
    public DataFormat getData(FormatFactory format) {
        // Null fields are left out, and a missing field reads back as null on the next load.
        DataFormat data = super.getData(format);
        if (getAuthMode() != null) {
            data.put(DATA_FIELD_NAME.AUTH_MODE.name(), getAuthMode().name());
        }
        if (getAuthType() != null) {
            data.put(DATA_FIELD_NAME.AUTH_TYPE.name(), getAuthType().name());
        }
        if (getAuthenticationProvider() != null) {
            data.put(DATA_FIELD_NAME.AUTHENTICATION_PROVIDER.name(), getAuthenticationProvider());
        }
        return data;
    }

    public AUTH_MODE getAuthMode() {
        return authMode;
    }

    public AUTH_TYPE getAuthType() {
        return authType;
    }

    public String getAuthenticationProvider() {
        return authenticationProvider;
    }
}
