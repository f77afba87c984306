package com.zoho.waf.api.captcha;

/**
 * A captcha handed to a client: the digest it is looked up by and the text the client must answer with.
 */
public class Captcha {

	private final CaptchaProvider.CAPTCHA_PROVIDER provider;
	private final String captchaDigest;
	private final String text;

	Captcha(CaptchaProvider.CAPTCHA_PROVIDER provider, String captchaDigest, String text) {
		this.provider = provider;
		this.captchaDigest = captchaDigest;
		this.text = text;
	}

	public String getCaptchaDigest() {
		return captchaDigest;
	}
}
