package com.zoho.waf.api.captcha;

import java.awt.image.BufferedImage;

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

	String getText() {
		return text;
	}

	public CaptchaProvider getCaptchaProvider() {
		return CaptchaProvider.getProvider(provider);
	}

	/** The image the client reads the text from */
	public BufferedImage getImage() {
		return CaptchaProvider.drawImage(text);
	}
}
