/*
 * Rolling window with a plain timed lock: a violation records lockTime, locks for lockPeriod
 * milliseconds and empties the timestamps, so counting restarts from zero after the lock. The
 * value -1 in lockTime means no violation since the last clear.
 */
package com.zoho.waf.agent.ratelimiter;

public class AgentRollingWindow extends AbstractAgentRollingWindow {

    protected long lockTime = -1;

    public AgentRollingWindow(int threshold, int duration, int lockPeriod) {
        super(threshold, duration, lockPeriod);
    }

    @Override
    protected boolean preViolationCheck(long time){
        return lockTill > time;
    }

    @Override
    protected void violationAction(long time){
        lockTime = time;
        lockTill = time + lockPeriod;
        accessTimes.clear();
        size.set(0);
    }

    @Override
    protected void clearState(){
        lockTime = -1;
    }

}
