/*
 * Keeps one timestamp per credit used and refuses a request, returning true, when the credits
 * recorded within the last duration milliseconds plus the new ones would exceed threshold. Each
 * preRequest first asks the subclass whether a lock is still active. It then clears subclass state
 * once after a violation and drops timestamps older than the window. Finally it either records the
 * credits or calls violationAction. Subclasses define what a lock means through the three abstract
 * hooks.
 */
package com.zoho.waf.agent.ratelimiter;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

// not a true rolling window. Ensures that there shouldn't be more than 'threshold' requests per 'window'
public abstract class AbstractAgentRollingWindow extends TimedWindow {
    protected final ConcurrentLinkedQueue<Long> accessTimes = new ConcurrentLinkedQueue<>();
    /**
     * A separate counter is kept because ConcurrentLinkedQueue.size() walks the whole queue.
     */
    protected final AtomicInteger size = new AtomicInteger();
    protected final int lockPeriod;
    protected volatile long lockTill = 0;
    private volatile boolean stateChanged = false;

    protected AbstractAgentRollingWindow(int threshold, int duration, int lockPeriod) {
        super(threshold, duration);
        this.lockPeriod = lockPeriod;
    }

    @Override
    public boolean preRequest(int throttleCreditScore) {
        long time = System.currentTimeMillis();
        if(preViolationCheck(time))
            return true;
        // stateChanged is set by a violation, so the first request after it that passes
        // preViolationCheck resets subclass state exactly once.
        if(stateChanged){
            clearState();
            stateChanged = false;
        }

        long windowStartTime = time - duration;
        Iterator<Long> iterator = accessTimes.iterator();
        while(iterator.hasNext()) {
            if(windowStartTime > iterator.next()) {
                iterator.remove();
                size.decrementAndGet();
            }
        }
        // For example, with threshold 10, 8 live timestamps and a score of 3, the total is 11 >
        // 10, so the request is refused and nothing is recorded.
        if((size.get() + throttleCreditScore) > threshold) {
            violationAction(time);
            stateChanged = true;
            return true;
        }
        // Each credit gets its own timestamp, so a score of 3 later expires as three separate
        // entries.
        for(int i = 0; i < throttleCreditScore; i++) {
            accessTimes.add(time);
        }
        size.addAndGet(throttleCreditScore);
        return false;
    }

    protected abstract boolean preViolationCheck(long time);

    protected abstract void violationAction(long time);

    protected abstract void clearState();

}
