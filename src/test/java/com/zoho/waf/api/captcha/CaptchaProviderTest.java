/*
 * Tests the captcha cache and a hip-locked rolling window. A generated captcha sits in the cache
 * under its digest until one verification removes it. A window built with the arguments 1, 3600000
 * and 0 locks on its second request and stays locked until the current captcha's text is given.
 */
package com.zoho.waf.api.captcha;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.agent.ratelimiter.AgentRollingWindowHipLock;

import org.junit.jupiter.api.Test;

/** A captcha answer is checked once, and a hip-locked window opens again on the right answer. */
class CaptchaProviderTest {

	@Test
	void answerIsCheckedOnce() {
		Captcha captcha = CaptchaProvider.generateCAPTCHA(CaptchaProvider.CAPTCHA_PROVIDER.JCAPTCHA);
		assertSame(captcha, CaptchaProvider.getCaptchaFromCache(captcha.getCaptchaDigest()));
		// Verification succeeds on the lowercased text, and after it the cache no longer holds the
		// captcha.
		assertTrue(captcha.getCaptchaProvider().verifyCaptcha(captcha, captcha.getText().toLowerCase()));
		assertNull(CaptchaProvider.getCaptchaFromCache(captcha.getCaptchaDigest()));
	}

	@Test
	void hipLockedWindowOpensOnTheRightAnswer() {
		AgentRollingWindowHipLock window = new AgentRollingWindowHipLock(1, 3600000, 0);
		// preRequest returns true once the window is locked; the first call passes and the second
		// locks it.
		assertFalse(window.preRequest(1));
		assertTrue(window.preRequest(1));
		// While the window is locked, its hip digest names a captcha in the cache.
		Captcha first = CaptchaProvider.getCaptchaFromCache(window.getHipDigest());
		assertFalse(window.verifyHip("wrong"));
		// A wrong answer issues a new captcha under the window's digest, and the last assertion
		// checks that it differs from the first; only the newer text unlocks the window.
		Captcha second = CaptchaProvider.getCaptchaFromCache(window.getHipDigest());
		assertTrue(window.preRequest(1), "still locked");
		assertTrue(window.verifyHip(second.getText()));
		assertFalse(window.preRequest(1));
		assertFalse(first == second);
	}
}
