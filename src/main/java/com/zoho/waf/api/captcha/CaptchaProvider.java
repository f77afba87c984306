/*
 * Creates captchas with random text and a random hex digest and stores them in a shared cache by
 * digest. Answers are checked through one of two stateless provider instances, chosen by type.
 * generateCAPTCHA fills the cache, getCaptchaFromCache finds a captcha again by the digest the
 * client sends back, and verifyCaptcha drops the cache entry before comparing. Images are drawn
 * fresh from the stored text on each call.
 */
package com.zoho.waf.api.captcha;

import com.github.benmanes.caffeine.cache.Cache;
import com.zoho.waf.util.cache.CacheManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Issues captchas. A captcha is kept under its digest for a few minutes, so that its image can be served and the
 * client's answer checked against it; an answer is checked once.
 */
public abstract class CaptchaProvider {

	private static final Logger LOGGER = Logger.getLogger(CaptchaProvider.class.getName());

	public enum CAPTCHA_PROVIDER {
		JCAPTCHA,
		RECAPTCHA
	}

	private static final String TEXT_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final int TEXT_LENGTH = 6;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Cache<String, Captcha> CAPTCHA_CACHE = CacheManager.createCache("CaptchaCache", 10000, 5, TimeUnit.MINUTES, "captcha", "issued");

	/** The local image captcha: the client types the text of the image */
	private static final CaptchaProvider JCAPTCHA = new CaptchaProvider() {
		@Override
		public CAPTCHA_PROVIDER getType() {
			return CAPTCHA_PROVIDER.JCAPTCHA;
		}

		@Override
		public boolean verifyCaptcha(Captcha captcha, String userResponse) {
			// The entry is removed before the comparison, so a wrong answer also uses up the
			// captcha, and a later lookup of that digest returns null.
			CAPTCHA_CACHE.invalidate(captcha.getCaptchaDigest());
			// A null answer fails. Otherwise surrounding whitespace is trimmed and case is
			// ignored, so " ab3k9z " matches the text AB3K9Z.
			return userResponse != null && captcha.getText().equalsIgnoreCase(userResponse.trim());
		}
	};

	/** reCAPTCHA answers are checked by Google's service, which this agent has no key for: none passes */
	private static final CaptchaProvider RECAPTCHA = new CaptchaProvider() {
		@Override
		public CAPTCHA_PROVIDER getType() {
			return CAPTCHA_PROVIDER.RECAPTCHA;
		}

		@Override
		public boolean verifyCaptcha(Captcha captcha, String userResponse) {
			LOGGER.log(Level.WARNING, "No reCAPTCHA verification service is configured");
			return false;
		}
	};

	public abstract CAPTCHA_PROVIDER getType();

	public abstract boolean verifyCaptcha(Captcha captcha, String userResponse);

	static CaptchaProvider getProvider(CAPTCHA_PROVIDER type) {
		// Any type other than RECAPTCHA, null included, gives the image captcha.
		return type == CAPTCHA_PROVIDER.RECAPTCHA ? RECAPTCHA : JCAPTCHA;
	}

	public static Captcha generateCAPTCHA(CAPTCHA_PROVIDER provider) {
		// 16 random bytes become a 32-character lower-case hex digest, the key the client sends
		// back.
		byte[] digest = new byte[16];
		RANDOM.nextBytes(digest);
		StringBuilder text = new StringBuilder(TEXT_LENGTH);
		for (int i = 0; i < TEXT_LENGTH; i++) {
			// Six characters drawn from a 32-character alphabet without I, O, 0 and 1 give 32^6 =
			// 1,073,741,824 possible texts.
			text.append(TEXT_CHARACTERS.charAt(RANDOM.nextInt(TEXT_CHARACTERS.length())));
		}
		Captcha captcha = new Captcha(provider, HexFormat.of().formatHex(digest), text.toString());
		// Cached before it is returned, so the digest can be looked up as soon as the client has
		// it.
		CAPTCHA_CACHE.put(captcha.getCaptchaDigest(), captcha);
		return captcha;
	}

	public static Captcha generateAndCacheCAPTCHA(CAPTCHA_PROVIDER provider) {
		// Only delegates, since generateCAPTCHA already caches.
		return generateCAPTCHA(provider);
	}

	public static Captcha getCaptchaFromCache(String digest) {
		// A null digest returns null without a cache lookup, and an expired or already verified
		// digest also returns null.
		return digest != null ? CAPTCHA_CACHE.getIfPresent(digest) : null;
	}

	/** The image of a captcha's text, as /showcaptcha serves it */
	static BufferedImage drawImage(String text) {
		// Each call draws a new image with new random colours and offsets, so two images of one
		// captcha differ.
		BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
		for (int i = 0; i < text.length(); i++) {
			// Colour components below 128 keep each letter dark against the white background.
			graphics.setColor(new Color(RANDOM.nextInt(128), RANDOM.nextInt(128), RANDOM.nextInt(128)));
			// Letters step 29 pixels from x = 15, so the sixth starts at 15 + 5 * 29 = 160 and
			// fits the 200-pixel width. The baseline varies between 35 and 44.
			graphics.drawString(String.valueOf(text.charAt(i)), 15 + i * 29, 40 + RANDOM.nextInt(10) - 5);
		}
		// Eight lines in random colours cross the text at random.
		for (int i = 0; i < 8; i++) {
			graphics.setColor(new Color(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256)));
			graphics.drawLine(RANDOM.nextInt(200), RANDOM.nextInt(60), RANDOM.nextInt(200), RANDOM.nextInt(60));
		}
		// Releases the graphics context; the image keeps what was drawn.
		graphics.dispose();
		return image;
	}
}
