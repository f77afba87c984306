/*
 * Counts credits in clock-aligned windows of duration milliseconds and refuses a request,
 * returning true, once the current window would go over threshold. A refusal locks the key for a
 * full duration from that moment. preRequest loops so that a lost compare-and-set on the lock
 * retries with a fresh time. moveWindow resets the count and the lock under the object monitor
 * when a new window begins.
 */
package com.zoho.waf.agent.ratelimiter;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AgentFixedWindow extends TimedWindow {
    private AtomicLong lockTill = new AtomicLong();
    private AtomicLong currentWindow = new AtomicLong();
    private AtomicInteger currentCount = new AtomicInteger();

    public AgentFixedWindow(int threshold, int duration) {
        super(threshold, duration);
    }

    @Override
    public boolean preRequest(int throttleCreditScore) {
        while(true) {
            long time = System.currentTimeMillis();
            if(lockTill.get() > time)
                return true;
            // Aligns the time to the window start: with duration 60000, time 125000 maps to window
            // 120000.
            long timeToWindow = time - (time % duration);
            if (currentWindow.get() != timeToWindow)
                moveWindow(timeToWindow);
            long currentLockTill = lockTill.get();
            if ((currentCount.get() + throttleCreditScore) <= threshold) {
                currentCount.addAndGet(throttleCreditScore);
                return false;
            }
            // The lock runs from now rather than to the window's end; a refusal at 125000 with
            // duration 60000 locks until 185000. If the CAS fails, another thread changed the
            // lock, and the loop re-reads it.
            if(lockTill.compareAndSet(currentLockTill, time + duration))
                return true;
        }
    }

    private void moveWindow(long newWindowTime){
        synchronized (this){
            // The check is repeated inside the monitor so that when several threads see the old
            // window at once, the reset happens only once.
            if (currentWindow.get() != newWindowTime) {
                currentWindow.set(newWindowTime);
                lockTill.set(0L);
                currentCount.set(0);
            }
        }
    }

}
