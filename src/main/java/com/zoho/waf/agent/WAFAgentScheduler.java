/*
 * Runs named WAFAgentScheduleTask jobs on a shared pool of daemon threads and keeps a tracker per
 * name. scheduleTask registers a new name, and stopTask cancels and unregisters one. startTask
 * reschedules a registered task whose future has finished or been cancelled. Each task's
 * getScheduleTime picks a one-shot or a repeating schedule.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAgentScheduler {

    private static final Logger LOGGER = Logger.getLogger(WAFAgentScheduler.class.getName());

    private final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    /**
     * An entry stays here until stopTask removes it, even after its future is done, which is what
     * lets startTask restart it.
     */
    private final Map<String, WAFAgentScheduledTaskTracker> scheduledTasks = new HashMap<>();

    public WAFAgentScheduler() {
        this(3);
    }

    public WAFAgentScheduler(int poolSize) {
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(poolSize, newThreadFactory());
        // Cancelled futures leave the work queue at once rather than at their scheduled time.
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
    }

    public void setDefaultPoolSize() {
        setPoolSize(3);
    }

    public void setPoolSize(int poolSize) {
        scheduledThreadPoolExecutor.setCorePoolSize(poolSize);
    }

    boolean isScheduled(String taskName) {
        return scheduledTasks.containsKey(taskName);
    }

    public void scheduleTask(WAFAgentScheduleTask agentScheduleTask) throws WAFAgentException {
        String name = agentScheduleTask.getName();
        // A duplicate name is rejected even when the earlier task has already finished.
        if(scheduledTasks.containsKey(name)) {
            LOGGER.log(Level.SEVERE, "Already an instance of the agent task \"{0}\" has been scheduled", name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_TASK_SCHEDULED_ALREADY);
        }
        scheduleTask(agentScheduleTask, name);
    }

    void startTask(String name) throws WAFAgentException {
        WAFAgentScheduledTaskTracker scheduledTaskTracker = scheduledTasks.get(name);
        if(scheduledTaskTracker == null) {
            LOGGER.log(Level.SEVERE, "Agent task \"{0}\" not scheduled", name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_TASK_NOT_SCHEDULED);
        }
        // A live future is left alone, so startTask on a running task does nothing. Otherwise the
        // stored task is scheduled again and its tracker replaced.
        if(!scheduledTaskTracker.isRunning()) {
            WAFAgentScheduleTask agentScheduleTask = scheduledTaskTracker.getTask();
            scheduleTask(agentScheduleTask, name);
        }
    }

    private void scheduleTask(WAFAgentScheduleTask agentScheduleTask, String name) {
        ScheduledFuture<?> scheduledFuture;
        // A schedule time of -1 means the task runs once after the delay
        if(agentScheduleTask.getScheduleTime() == -1) {
            scheduledFuture = scheduledThreadPoolExecutor.schedule(agentScheduleTask, agentScheduleTask.getScheduleDelay(), TimeUnit.MILLISECONDS);
        }
        else {
            // Delay 5000 and time 60000 start the first run after 5 s and each later run 60 s
            // after the previous one ends. A run that throws suppresses all later runs.
            scheduledFuture = scheduledThreadPoolExecutor.scheduleWithFixedDelay(agentScheduleTask, agentScheduleTask.getScheduleDelay(), agentScheduleTask.getScheduleTime(), TimeUnit.MILLISECONDS);
        }
        WAFAgentScheduledTaskTracker scheduledTaskTracker = new WAFAgentScheduledTaskTracker(agentScheduleTask, scheduledFuture);
        scheduledTasks.put(name, scheduledTaskTracker);
    }

    public void stopTask(String name) throws WAFAgentException {
        WAFAgentScheduledTaskTracker scheduledTaskTracker = scheduledTasks.get(name);
        if(scheduledTaskTracker == null) {
            LOGGER.log(Level.SEVERE, "Agent task \"{0}\" not scheduled", name);
            throw new WAFAgentException(WAFAgentException.WAFAgentErrorCode.AGENT_TASK_NOT_SCHEDULED);
        }
        if(scheduledTaskTracker.isRunning()) {
            ScheduledFuture<?> scheduledFuture = scheduledTaskTracker.getScheduledFuture();
            // cancel(true) interrupts a run in progress. The entry is removed whether or not the
            // future was still live.
            scheduledFuture.cancel(true);
        }
        scheduledTasks.remove(name);
    }

    private static ThreadFactory newThreadFactory() {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "waf_agent_scheduler");
                // Daemon threads do not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            }
        };
    }
    
    private class WAFAgentScheduledTaskTracker {
        
        private final WAFAgentScheduleTask agentScheduleTask;
        private final ScheduledFuture<?> scheduledFuture;
        
        public WAFAgentScheduledTaskTracker(WAFAgentScheduleTask task, ScheduledFuture<?> scheduledFuture) {
            this.agentScheduleTask = task;
            this.scheduledFuture = scheduledFuture;
        }
        
        public WAFAgentScheduleTask getTask() {
            return agentScheduleTask;
        }
        
        public ScheduledFuture<?> getScheduledFuture() {
            return scheduledFuture;
        }
        
        public boolean isRunning() {
            // A future that completed, threw or was cancelled counts as not running.
            return scheduledFuture != null && !(scheduledFuture.isCancelled() || scheduledFuture.isDone());
        }
    }
}
