/*
 * Builds each window type directly, with no agent, and drives it through preRequest(n), which
 * returns false to let a request of weight n through and true to refuse it. Timed windows use HOUR
 * so no period ends during the fast checks; the sleep tests use 50 ms periods and sleep 100 ms so
 * that one has surely passed.
 */
package com.zoho.waf.agent.ratelimiter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Each window lets its threshold of requests through and refuses (preRequest true) the next. */
class RateLimitWindowTest {

	private static final int HOUR = 3600000;

	private static void allowsTwoThenRefuses(Window window) {
		assertFalse(window.preRequest(1));
		assertFalse(window.preRequest(1));
		assertTrue(window.preRequest(1));
		assertTrue(window.preRequest(1), "the window stays locked");
	}

	@Test
	void timedWindowsLockOnceTheThresholdIsPassed() {
		allowsTwoThenRefuses(new AgentFixedWindow(2, HOUR));
		allowsTwoThenRefuses(new AgentSlidingWindow(2, HOUR));
		allowsTwoThenRefuses(new AgentRollingWindow(2, HOUR, HOUR));
		allowsTwoThenRefuses(new AgentRollingWindowProgressiveLock(2, HOUR, HOUR, HOUR, 1, 2));
		allowsTwoThenRefuses(new AgentRollingWindowHipLock(2, HOUR, HOUR));
	}

	@Test
	void liveWindowCountsRequestsInFlight() {
		AgentLiveWindow window = new AgentLiveWindow(2);
		assertFalse(window.preRequest(1));
		assertFalse(window.preRequest(1));
		assertTrue(window.preRequest(1));
		// postRequest gives one unit back to the live window, so the next request fits again.
		window.postRequest(1);
		assertFalse(window.preRequest(1));
	}

	@Test
	void rollingWindowUnlocksAfterItsLockPeriod() throws InterruptedException {
		AgentRollingWindow window = new AgentRollingWindow(1, HOUR, 50);
		assertFalse(window.preRequest(1));
		assertTrue(window.preRequest(1));
		Thread.sleep(100);
		assertFalse(window.preRequest(1));
	}

	@Test
	void rollingWindowForgetsTheWholeCreditOfAnExpiredRequest() throws InterruptedException {
		AgentRollingWindow window = new AgentRollingWindow(4, 50, 50);
		// With threshold 4, two requests of 3 would total 6; the second passes only because the
		// first has expired whole.
		assertFalse(window.preRequest(3));
		Thread.sleep(100);
		assertFalse(window.preRequest(3));
	}
}
