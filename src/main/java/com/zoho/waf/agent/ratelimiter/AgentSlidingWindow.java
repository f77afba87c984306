/*
 * Approximates a sliding window by splitting duration into windowParts equal buckets kept in a
 * ring, with head as the current bucket and tail as the oldest bucket still counted. totalCount
 * sums the live buckets. preRequest removes from that total the share of the tail bucket equal to
 * how far the current bucket has progressed. It admits the credits if the estimate stays within
 * threshold, and otherwise locks the key for duration. moveWindow runs under the object monitor,
 * advances head when the clock enters a new bucket and expires buckets that started more than
 * duration ago.
 */
package com.zoho.waf.agent.ratelimiter;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

public class AgentSlidingWindow extends TimedWindow {
    private final AtomicIntegerArray windowCounts;
    private final long[] windowTimes;
    private final int windowDuration;
    private int windowParts = 3;   //hardcoded minimum value

    public AgentSlidingWindow(int threshold, int duration) {
        super(threshold, duration);
        if(duration > 3600000)       //hardcoded maximum value - 1 hr
            windowParts = 10;    //hardcoded 10 sliding window parts
        else
            windowParts = Math.max(Math.min((duration + 1800000)/600000, 10), 3);    //hardcoded 10 min sliding window parts within the range 3-10
        // This is integer division, so duration must be at least windowParts milliseconds or
        // windowDuration becomes 0 and the modulo in preRequest divides by zero. For example,
        // 60000/3 = 20000 ms per bucket.
        windowDuration = duration/windowParts;
        // The ring has one slot more than windowParts.
        windowCounts = new AtomicIntegerArray(windowParts + 1);
        windowTimes = new long[windowParts + 1];
        // Long.MAX_VALUE marks unused slots, so the first bucket time compared never matches and
        // the first request triggers moveWindow.
        Arrays.fill(windowTimes, Long.MAX_VALUE);
    }

    private volatile int head = -1;
    private volatile int tail = -1;

    private AtomicLong lockTill = new AtomicLong();
    private AtomicInteger totalCount = new AtomicInteger();

    @Override
    public boolean preRequest(int throttleCreditScore) {
        while(true) {
            long time = System.currentTimeMillis();
            if(lockTill.get() > time)    // Threshold lock has not been lifted
                return true;

            long currentLockTill = lockTill.get();
            long excessWindowTime = time % windowDuration;
            long timeToWindow = time - excessWindowTime;
            // Before the first move, head is -1, so slot 0 is compared instead.
            if (timeToWindow != windowTimes[head == -1 ? 0 : head])
                moveWindow(timeToWindow);
            int prevWindowCount = 0;
            float percentageExcess = (float) excessWindowTime / windowDuration;
            if (tail > -1) {
                // For example, with 10 credits in the tail bucket, 25% into the current bucket: 10
                // - 10*0.75 = 2.5, which the int cast truncates to 2, so 2 credits are discounted.
                prevWindowCount = (int) (windowCounts.get(tail) - (windowCounts.get(tail) * (1 - percentageExcess)));
            }
            int fractionalTotalCount = totalCount.get() - prevWindowCount;
            if (fractionalTotalCount + throttleCreditScore <= threshold) {
                windowCounts.addAndGet(head, throttleCreditScore);
                totalCount.addAndGet(throttleCreditScore);
                return false;
            }
            // The lock covers a full duration from now; if the CAS loses, the loop re-reads the
            // lock and time.
            if(lockTill.compareAndSet(currentLockTill, time + duration))
                return true;
        }
    }

    private void moveWindow(long newWindowTime) {
        synchronized (this) {
            if(newWindowTime == windowTimes[head == -1 ? 0 : head]) //for edge cases where move window was called earlier
                return;
            head = (head + 1) % windowCounts.length();
            // tail stays -1 while head fills the first ring pass, and becomes 0 once head reaches
            // the last slot; until then no bucket expires.
            if(head == windowParts && tail == -1)   //this is called only for the first time
                tail++;
            long firstWindowTime = newWindowTime - duration;
            int expired = 0;
            // expired stops the loop after one full ring pass. A bucket expires when it started
            // before newWindowTime - duration, and its count is taken off totalCount.
            while (tail > -1 && expired++ < windowCounts.length() && windowTimes[tail] < firstWindowTime) {
                totalCount.addAndGet(-windowCounts.getAndSet(tail, 0));
                tail = (tail + 1) % windowCounts.length();
            }
            // The new head slot may hold an old count from an earlier ring pass, so it is reset
            // before it is reused.
            windowCounts.set(head, 0);
            windowTimes[head] = newWindowTime;
        }
    }

}
