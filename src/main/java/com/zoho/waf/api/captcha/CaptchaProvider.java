package com.zoho.waf.api.captcha;

import com.github.benmanes.caffeine.cache.Cache;
import com.zoho.waf.util.cache.CacheManager;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

/**
 * Issues captchas. A cached captcha is kept under its digest for a few minutes, so that the client's answer can be
 * checked against it.
 */
public abstract class CaptchaProvider {

	public enum CAPTCHA_PROVIDER {
		JCAPTCHA,
		RECAPTCHA
	}

	private static final String TEXT_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final int TEXT_LENGTH = 6;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Cache<String, Captcha> CAPTCHA_CACHE = CacheManager.createCache("CaptchaCache", 10000, 5, TimeUnit.MINUTES, "captcha", "issued");

	public static Captcha generateAndCacheCAPTCHA(CAPTCHA_PROVIDER provider) {
		byte[] digest = new byte[16];
		RANDOM.nextBytes(digest);
		StringBuilder text = new StringBuilder(TEXT_LENGTH);
		for (int i = 0; i < TEXT_LENGTH; i++) {
			text.append(TEXT_CHARACTERS.charAt(RANDOM.nextInt(TEXT_CHARACTERS.length())));
		}
		Captcha captcha = new Captcha(provider, HexFormat.of().formatHex(digest), text.toString());
		CAPTCHA_CACHE.put(captcha.getCaptchaDigest(), captcha);
		return captcha;
	}
}
