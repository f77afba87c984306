/*
 * Base for the per-key rate limiters. preRequest returns true when the request must be refused,
 * and postRequest releases credits for the limiters that track work in flight. equal compares the
 * concrete class and threshold.
 */
package com.zoho.waf.agent.ratelimiter;

import com.zoho.waf.util.wrapper.KeyBase;

public abstract class Window extends KeyBase {

    protected final int threshold;

    protected Window(int threshold) {
        this.threshold = threshold;
    }

    public abstract boolean preRequest(int throttleCreditScore);

    /**
     * The default does nothing; AgentLiveWindow overrides it to give reserved credits back.
     */
    public void postRequest(int throttleCreditScore) {}

    public boolean verifyHip(String userHipCode) {
        AgentRollingWindowHipLock rollingWindow = (AgentRollingWindowHipLock) this;
        return rollingWindow.verifyHip(userHipCode);
    }

    @Override
    public boolean equal(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Window window = (Window) o;
        return threshold == window.threshold;
    }

    @Override
    public int hash() {
        int result = super.hashCode();
        result = 31 * result + threshold;
        return result;
    }

}
