/*
 * Runs callables on a fixed thread pool and keeps the future of each one, so that a caller can
 * later wait for all of them or cancel all of them at once; a task's failure is only logged by the
 * wait, never rethrown.
 */
package com.zoho.postgres.process;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs tasks on a fixed number of workers.
 */
public class ParallelProcessExecutor implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(ParallelProcessExecutor.class.getName());

    private final ExecutorService pool;
    /**
     * Copy-on-write, so that submissions from one thread and the loops over the futures in another
     * never clash; each loop sees the futures present when it began.
     */
    private final List<Future<?>> tasks = new CopyOnWriteArrayList<>();

    public ParallelProcessExecutor(int workers) {
        // newFixedThreadPool rejects a count below one, so 0 or -3 workers still give one thread.
        this.pool = Executors.newFixedThreadPool(Math.max(1, workers));
    }

    public Future<?> submitTaskForWorker(Callable<?> task) {
        Future<?> future = pool.submit(task);
        tasks.add(future);
        return future;
    }

    /** Waits until every submitted task has ended, whether it succeeded or not. */
    public void waitForTaskCompletion() throws InterruptedException {
        for (Future<?> task : tasks) {
            try {
                task.get();
            } catch (ExecutionException e) {
                LOGGER.log(Level.FINE, "Task failed", e.getCause());
            } catch (CancellationException e) {
                LOGGER.log(Level.FINE, "Task cancelled", e);
            }
        }
    }

    /** Cancels the tasks that have not ended, interrupting the running ones. */
    public void interruptPool(Exception cause) {
        LOGGER.log(Level.SEVERE, "Interrupting the pending tasks", cause);
        tasks.forEach(task -> task.cancel(true));
        pool.shutdownNow();
    }

    @Override
    public void close() {
        pool.shutdownNow();
    }
}
