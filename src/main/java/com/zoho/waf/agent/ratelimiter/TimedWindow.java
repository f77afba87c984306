/*
 * Adds a duration in milliseconds to Window. equal treats two timed windows as the same only when
 * class, threshold and duration all match, and hash mixes duration into the hash.
 */
package com.zoho.waf.agent.ratelimiter;

import com.zoho.waf.util.HashCodeUtil;

public abstract class TimedWindow extends Window {

    protected final int duration;

    protected TimedWindow(int threshold, int duration) {
        super(threshold);
        this.duration = duration;
    }

    @Override
    public boolean equal(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimedWindow that = (TimedWindow) o;
        if(this.threshold != that.threshold)
            return false;
        return duration == that.duration;
    }

    @Override
    public int hash() {
        return HashCodeUtil.hash(super.hashCode(), duration);
    }

}
