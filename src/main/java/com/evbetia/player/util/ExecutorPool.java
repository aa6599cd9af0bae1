/*
 * Owns a set of named worker executors and stops them together within a time budget. A Builder
 * creates each executor through the update manager and records it by name in creation order; the
 * pool reverses that order into a map, so the newest executor is awaited first. shutdownAll calls
 * shutdown on all of them, waits on each from one shrinking budget, forces any still running with
 * shutdownNow, then gives the forced ones 500 ms more.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorPool {
    public final ObjectLogger logger;
    public final IAppContext appContext;
    public final Map<String, ExecutorService> executors;

    public ExecutorPool(ExecutorPool.Builder builder, ObjectLogger logger) {
        this.appContext = builder.appContext;
        this.logger = logger;
        // Reverses the builder's own list in place, so a second pool built from the same builder
        // gets the original order back. For a repeated name, the map keeps the position of the
        // last-created executor but ends with the earlier one as its value.
        Collections.reverse(builder.executors);
        this.executors = new LinkedHashMap<>(builder.executors.size());
        for (Pair<String, ExecutorService> exec : builder.executors)
            this.executors.put(exec.first, exec.second);
    }

    public void shutdownAll(final int timeoutMs) throws InterruptedException {
        logger.debug("shutting down executors " + executors.keySet());
        for (ExecutorService ex : executors.values()) {
            ex.shutdown();
        }

        // we will wait total timeoutMs
        long timeoutMsLeft = Math.max(10, timeoutMs - 500);
        for (Map.Entry<String, ExecutorService> ent : executors.entrySet()) {
            ExecutorService ex = ent.getValue();
            if (!ex.isTerminated()) {
                logger.debug("awaiting termination " + ent.getKey());
                try {
                    // Each wait deducts its measured time, so later executors get only what is
                    // left.
                    timeoutMsLeft -= awaitTermination(ex, timeoutMsLeft);
                    if (!ex.isTerminated()) {
                        logger.debug(ent.getKey() + " did not shutdown gracefully, forcing");
                        ex.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the loop at once, so later executors are neither awaited
                    // nor forced.
                    throw e;
                }
            }
        }

        timeoutMsLeft = 500;
        for (Map.Entry<String, ExecutorService> ent : executors.entrySet()) {
            ExecutorService ex = ent.getValue();
            if (!ex.isTerminated()) {
                logger.debug("awaiting forced shutdown " + ent.getKey());
                timeoutMsLeft -= awaitTermination(ex, timeoutMsLeft);
                if (!ex.isTerminated()) {
                    logger.error(ent.getKey() + " did not shutdown properly");
                }
            }
        }
    }

    /**
     * Returns elapsed milliseconds whether or not the executor finished; integer division
     * truncates, so a 1.9 ms wait counts as 1.
     */
    public final long awaitTermination(ExecutorService ex, long timeoutMs) throws InterruptedException {
        long nanoTime = System.nanoTime();
        ex.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
        return (System.nanoTime() - nanoTime) / 1000000;
    }

    public static class Builder {
        public final List<Pair<String, ExecutorService>> executors = new ArrayList<>(4);

        public final IAppContext appContext;

        public Builder(IAppContext appContext) {
            this.appContext = appContext;
        }

        public ScheduledExecutorService createWorkerExecutor(String executorName, int priority) {
            ScheduledExecutorService ex = appContext.getUpdateManager().createSingleThreadExecutor(executorName, priority);
            appContext.getUpdateManager().detachExecutor(ex);
            executors.add(Pair.create(executorName, (ExecutorService) ex));
            return ex;
        }

        public ScheduledExecutorService createWorkerExecutor(String executorName) {
            // The default priority is one above Thread.MIN_PRIORITY, that is 2.
            return createWorkerExecutor(executorName, Thread.MIN_PRIORITY + 1);
        }
    }
}
