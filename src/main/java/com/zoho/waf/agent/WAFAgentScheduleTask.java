/*
 * Base for agent jobs: subclasses supply process() and a delay and period in milliseconds. run()
 * renames the worker thread after the task and restores the old name in finally, even if process
 * throws.
 */
package com.zoho.waf.agent;

public abstract class WAFAgentScheduleTask implements Runnable {

    private final String name;

    public WAFAgentScheduleTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public final void run() {
        Thread currentThread = Thread.currentThread();
        String oldThreadName = currentThread.getName();
        currentThread.setName(getName());
        try{
            process();
        }
        finally {
            currentThread.setName(oldThreadName);
        }
    }

    protected abstract void process();

    public abstract long getScheduleDelay();

    public abstract long getScheduleTime();
}
