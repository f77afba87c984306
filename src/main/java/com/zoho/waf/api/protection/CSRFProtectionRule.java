/*
 * Settings for CSRF checking: the parameter name under which the verification token is sent, and
 * whether the token must also pass a user-session check. Both are read from a DataFormat and
 * written back by getData.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class CSRFProtectionRule extends HttpAPIProtectionRule {

    private static final String VERIFICATION_ID_NAME = "VERIFICATION_ID_NAME";
    private static final String USER_SESSION = "USER_SESSION";

    /**
     * Default name used when VERIFICATION_ID_NAME is not configured; update falls back to the same
     * literal.
     */
    private String verificationIDName = "_csrf_param";
    private boolean userSession = true;

    public CSRFProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
        super(app, data);
        verificationIDName = data.getString(VERIFICATION_ID_NAME, verificationIDName);
        Object userSessionObj = data.get(USER_SESSION);
        if (userSessionObj != null) {
            // Accepts either a Boolean or its string form. Boolean.parseBoolean treats anything
            // other than "true", in any case, as false.
            userSession = (userSessionObj instanceof Boolean) ? ((Boolean) userSessionObj).booleanValue() : Boolean.parseBoolean((String) userSessionObj);
        }
    }

    @Override
    public void update(DataFormat data) throws RuleException, APIException {
        super.update(data);
        verificationIDName = data.getString(VERIFICATION_ID_NAME, "_csrf_param");
        userSession = WAFCommonUtil.toBoolean(true, data.get(USER_SESSION));
    }

    public String getVerificationIDName() {
        return verificationIDName;
    }

    public boolean isUserSession() {
        return userSession;
    }

    @Override
    public DataFormat getData(FormatFactory format) {
        DataFormat data = super.getData(format);
        data.put(VERIFICATION_ID_NAME, getVerificationIDName());
        // Only false is written, since the value starts as true and an absent value reads back as
        // true.
        if (!isUserSession()) {
            data.put(USER_SESSION, isUserSession());
        }
        return data;
    }
}
