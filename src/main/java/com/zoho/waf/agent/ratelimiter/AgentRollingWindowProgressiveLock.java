/*
 * Rolling window that applies longer locks to keys that keep sending requests soon after a
 * violation. Within watchDuration of lockTime, each request made while no lock is active raises
 * violationCount. Once the count reaches violationLimit, the key is relocked. A request after the
 * watch period resets the count.
 */
package com.zoho.waf.agent.ratelimiter;

public class AgentRollingWindowProgressiveLock extends AgentRollingWindow {

    private final int watchDuration;
    private final int violationLimit;
    private final int lockFactor;
    private int violationCount = 0;

    public AgentRollingWindowProgressiveLock(int threshold, int duration, int lockPeriod, int watchDuration, int violationLimit, int lockFactor) {
        super(threshold, duration, lockPeriod);
        this.watchDuration = watchDuration;
        this.violationLimit = violationLimit;
        this.lockFactor = lockFactor;
    }

    @Override
    protected boolean preViolationCheck(long time){
        if(lockTime != -1 && (lockTime + watchDuration) > time) {
            if(super.preViolationCheck(time))
                return true;
            violationCount++;
            // TODO: synchronize
            if(violationCount >= violationLimit) {
                // For example, with violationLimit 3, lockFactor 2 and lockPeriod 1000, the third
                // counted request adds 0 ms, so no lock applies, and the fourth locks for 2000 ms.
                // Setting lockTime also restarts the watch, and the current request still goes on
                // to normal counting.
                lockTill = time + (lockFactor * lockPeriod * (violationCount - violationLimit));
                lockTime = time;
            }
        } else if(lockTime != -1)
            violationCount = 0;
        return false;
    }

    @Override
    protected void violationAction(long time){
        lockTime = time;
        if(lockTime > lockTill){    // For no lockTill when threshold = 0
            lockTill = time + lockPeriod;
        }
        accessTimes.clear();
        size.set(0);
    }

    @Override
    protected void clearState(){
        super.clearState();
    }

}
