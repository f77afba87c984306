/*
 * Caps the credits in flight at one time. preRequest reserves credits with a compare-and-set loop
 * and returns true when they would exceed threshold. postRequest gives them back, so every
 * admitted preRequest needs a matching postRequest with the same score.
 */
package com.zoho.waf.agent.ratelimiter;

import java.util.concurrent.atomic.AtomicInteger;

public class AgentLiveWindow extends Window {

    private final AtomicInteger count = new AtomicInteger();

    public AgentLiveWindow(int threshold) {
        super(threshold);
    }

    @Override
    public boolean preRequest(int throttleCreditScore) {
        while (true) {
            int currentCount = count.get();
            if ((currentCount + throttleCreditScore) > threshold) {
                return true;
            }
            if (count.compareAndSet(currentCount, currentCount + throttleCreditScore))
                return false;
        }
    }

    @Override
    public void postRequest(int throttleCreditScore) {
        count.addAndGet(-throttleCreditScore);
    }
}
