/*
 * Checks a request against a captcha rule by looking up the captcha cached under the request's
 * validated captcha_digest parameter and asking that captcha's own provider to verify the user's
 * answer. A missing digest, or a digest with no cached captcha, throws an APIValidationException
 * with its own error code. A wrong answer only returns false.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.api.captcha.CaptchaProvider.CAPTCHA_PROVIDER;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CaptchaProtectionValidator extends APIProtectionValidator {

	private static final Logger LOGGER = Logger.getLogger(CaptchaProtectionValidator.class.getName());
	
	private HttpAPIDefinition request;

	public CaptchaProtectionValidator(CaptchaProtectionRule config, HttpAPIDefinition request) {
		super(config,request);
		this.request = request;
	}

	@Override
	public boolean checkProtection() throws APIValidationException {

		// Get validated captcha digest
		String digest = request.getValidatedParameter("captcha_digest");
		if (digest == null) {
			LOGGER.log(Level.SEVERE, "captcha digest not found. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { request.getPath(), request.getMethod(), request.getRemoteAddr() });
			throw new APIValidationException(APIValidationErrorCode.CAPTCHA_DIGEST_NOT_FOUND);
		}
		
		// The digest is the cache key; a null result means no captcha is cached under it and is
		// handled as an invalid digest in the else branch.
		Captcha captcha = CaptchaProvider.getCaptchaFromCache(digest);
		if (captcha != null) {
			// Get CaptchaProvider 
			com.zoho.waf.api.captcha.CaptchaProvider captchaProvider = captcha.getCaptchaProvider();
			String userResponse;
			
			// Get validated captcha text
			CAPTCHA_PROVIDER type = captchaProvider.getType();
			// The parameter holding the answer depends on the provider of the cached captcha, not
			// on the rule's configured provider: RECAPTCHA reads g-recaptcha-response and every
			// other type reads captcha_text.
			if (type.equals(CAPTCHA_PROVIDER.RECAPTCHA)) {
				userResponse = request.getValidatedParameter("g-recaptcha-response");
			} else {
				userResponse = request.getValidatedParameter("captcha_text");
			}
			
			// userResponse is null when the parameter is absent, and verifyCaptcha decides how
			// that case is handled.
			if (captchaProvider.verifyCaptcha(captcha, userResponse) == true) {
				// successfully verified
				return true;
			} 
			return false;
		} else {
			LOGGER.log(Level.SEVERE, "Invalid captcha digest:{0}. Http API : {1}, Method : {2}, Remote IP : {3}", new Object[] { digest, request.getPath(), request.getMethod(), request.getRemoteAddr() });
			throw new APIValidationException(APIValidationErrorCode.INVALID_CAPTCHA_DIGEST);
		}
	}
}
