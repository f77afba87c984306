/*
 * Extends an HTTP API protection rule with one flag, HSTS_REDIRECT, which tells the HSTS validator
 * whether a plain-http request should be redirected to https instead of failing the check.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class HSTSAPIProtectionRule extends HttpAPIProtectionRule {

	private static final String HSTS_REDIRECT = "HSTS_REDIRECT";

	private boolean isHSTSRedirect = false;

	public HSTSAPIProtectionRule(WAFApp wafInfo, DataFormat object) throws RuleException, APIException {
		super(wafInfo, object);
		isHSTSRedirect = WAFCommonUtil.toBoolean(object.get(HSTS_REDIRECT));
	}

	@Override
	public void update(DataFormat object) throws RuleException, APIException {
		super.update(object);
		// update recomputes the flag from the new data alone rather than keeping the earlier
		// value.
		isHSTSRedirect = WAFCommonUtil.toBoolean(object.get(HSTS_REDIRECT));
	}

	public boolean isHSTSRedirect() {
		return isHSTSRedirect;
	}

	@Override
	public DataFormat getData(FormatFactory factory) {
		DataFormat dataFormat = super.getData(factory);
		// The flag is written only when true, so the key stays out of the data in the default
		// case.
		if (isHSTSRedirect()) {
			dataFormat.put(HSTS_REDIRECT, isHSTSRedirect());
		}
		return dataFormat;
	}
}
