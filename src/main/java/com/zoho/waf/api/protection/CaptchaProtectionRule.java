/*
 * Extends an HTTP API protection rule with an optional captcha provider read from the rule data
 * under the CAPTCHA_PROVIDER_NAME key. The constructor and update let the superclass handle the
 * shared fields first, then parse the name into a CAPTCHA_PROVIDER constant, and getData writes it
 * back under the same key.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.captcha.CaptchaProvider.CAPTCHA_PROVIDER;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class CaptchaProtectionRule extends HttpAPIProtectionRule {

	private static final String CAPTCHA_PROVIDER_NAME = "CAPTCHA_PROVIDER_NAME";
	private CAPTCHA_PROVIDER captchaProviderName;

	public CaptchaProtectionRule(WAFApp wafInfo, DataFormat object) throws RuleException, APIException {
		super(wafInfo, object);
		String captchaProviderName = object.getString(CAPTCHA_PROVIDER_NAME);
		if(captchaProviderName != null) {
			// valueOf needs an exact constant name, and any other text throws
			// IllegalArgumentException, so a misspelled provider makes rule creation fail.
			this.captchaProviderName = CAPTCHA_PROVIDER.valueOf(captchaProviderName);
		}
	}

	@Override
	public void update(DataFormat object) throws RuleException, APIException {
		super.update(object);
		String captchaProviderName = object.getString(CAPTCHA_PROVIDER_NAME);
		if(captchaProviderName != null) {
			this.captchaProviderName = CAPTCHA_PROVIDER.valueOf(captchaProviderName);
		} else {
			// An update without the key clears the provider rather than keeping the old one, so
			// the rule reflects only the new data.
			this.captchaProviderName = null;
		}
	}

	public CAPTCHA_PROVIDER getCaptchaProviderName() {
		return captchaProviderName;
	}

	@Override
	public DataFormat getData(FormatFactory factory) {
		DataFormat ro = super.getData(factory);
		ro.put(CAPTCHA_PROVIDER_NAME, captchaProviderName);
		return ro;
	}
}
