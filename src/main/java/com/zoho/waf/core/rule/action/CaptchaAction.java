/*
 * Answers an HTTP request with a CAPTCHA challenge. The provider is chosen from the action's data,
 * and doAction asks CaptchaProvider to generate and cache a CAPTCHA, then writes its digest as
 * plain text to the request's response. Any other input, or a failed write, ends in a
 * ValidationException with CAPTCHA_ACTION_FAILED.
 */
package com.zoho.waf.core.rule.action;

import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.type.def.HttpRequestDefinition;
import com.zoho.waf.core.type.def.HttpResponseDefinition;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.core.validator.error.ValidatorErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.io.IOException;

public class CaptchaAction extends Action {

	private static final String CAPTCHA_PROVIDER_NAME = "CAPTCHA_PROVIDER_NAME";
	private CaptchaProvider.CAPTCHA_PROVIDER captchaProviderName;

	public CaptchaAction(DataFormat ro) {
		super(ro);
		String captchaProviderName = ro.getString(CAPTCHA_PROVIDER_NAME);
		if (captchaProviderName != null) {
			// Enum.valueOf throws IllegalArgumentException for a name that is not a constant,
			// while an absent key leaves the provider null.
			this.captchaProviderName = CaptchaProvider.CAPTCHA_PROVIDER.valueOf(captchaProviderName);
		}
	}

	@Override
	public void doAction(Object input, Rule rule, ValidationResult result) throws GeneralException {
		if (input instanceof HttpRequestDefinition) {
			HttpRequestDefinition request = (HttpRequestDefinition) input;
			Captcha captcha = CaptchaProvider.generateAndCacheCAPTCHA(this.captchaProviderName);
			HttpResponseDefinition response = request.getResponse();
			try {
				response.setContentType("text/plain");
				response.getWriter().println(captcha.getCaptchaDigest());
			} catch (IOException e) {
				// The I/O failure is kept as the cause of the validation error.
				throw new ValidationException(ValidatorErrorCode.CAPTCHA_ACTION_FAILED).setCause(e);
			}
		} else {
			throw new ValidationException(ValidatorErrorCode.CAPTCHA_ACTION_FAILED);
		}
	}

	public CaptchaProvider.CAPTCHA_PROVIDER getCaptchaProviderName() {
		return captchaProviderName;
	}

	@Override
	public ACTION_TYPE getType() {
		return ACTION_TYPE.CAPTCHA;
	}

	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat ro = super.getData(formatter);
		// Stores the enum value itself, which is null when no provider was configured.
		ro.put(CAPTCHA_PROVIDER_NAME, this.captchaProviderName);
		return ro;
	}

}
