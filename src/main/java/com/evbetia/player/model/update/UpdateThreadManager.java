/*
 * Runs the player's update and background work on three thread pools and keeps a name-keyed
 * registry of them, plus any single-thread executors handed out by createSingleThreadExecutor.
 * init must run before any scheduling or execute call, since every pool field is null until then.
 * init first calls shutdown, so a repeat init tears down the previous pools. One-off and recurring
 * updates go to the scheduled pool, and their futures are remembered per task so cancel can stop
 * them; immediate updates and general tasks go to two priority-ordered pools. shutdown spends one
 * shared time budget waiting for every registered executor and then clears the registry.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.time.TimeProvider;
import com.evbetia.util.OsUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class UpdateThreadManager extends Loggable implements IThreadManager {


    /**
     * Tasks queued on the priority pools must implement this, because a PriorityBlockingQueue
     * orders its waiting elements by compareTo.
     */
    public interface PriorityRunnable extends Runnable, Comparable<PriorityRunnable> {
        int getPriority();
    }

    public static abstract class PriorityTask implements PriorityRunnable {

        private final int priority;

        public PriorityTask(int priority) {
            this.priority = priority;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public int compareTo(PriorityRunnable another) {
            // Ascending order, so the lower priority number leaves the queue first; for example a
            // task of -100 waits ahead of one of 0.
            return priority - another.getPriority();
        }
    }

    /**
     * Total wait budget in milliseconds shared by all executors during one shutdown, not a limit
     * per executor.
     */
    private static final long TERMINATE_TIMEOUT_MILLIS = 4000;

    private ScheduledThreadPoolExecutor scheduledExecutor;
    private ThreadPoolExecutor updateExecutor;
    private ThreadPoolExecutor workerExecutor;
    /**
     * Registry from name to executor, guarded by synchronizing on the map itself; shutdown uses it
     * to find every executor to stop.
     */
    Map<String, ExecutorService> createdExecutors = new HashMap<>();

    /**
     * Maps each task to its latest scheduled future so cancel can stop a scheduled run; weak keys
     * and weak values let an entry vanish once its task or future is no longer referenced
     * elsewhere.
     */
    WeakHashMap<Object, WeakReference<ScheduledFuture<?>>> scheduledTasks = new WeakHashMap<>();

    @Override
    public void scheduleRecurrentUpdate(int order, PriorityRunnable updateTask, int delay, int initialDelay, boolean interruptExisting) {
        // Cancelling first keeps at most one tracked schedule per task, and the put below replaces
        // any older entry.
        cancel(updateTask, interruptExisting);
        try {
            synchronized (scheduledTasks) {
                // With a fixed delay the next run starts delay ms after the previous run ends, so
                // runs of one task never overlap.
                ScheduledFuture<?> future = scheduledExecutor.scheduleWithFixedDelay(updateTask, initialDelay, delay, TimeUnit.MILLISECONDS);
                scheduledTasks.put(updateTask, new WeakReference<ScheduledFuture<?>>(future));
            }
        } catch (Throwable t) {
            reportUnexpected("scheduleRecurrentUpdate", t);
        }
    }

    @Override
    public void scheduleUpdate(PriorityRunnable updateTask, int delay, boolean interruptExisting) {
        cancel(updateTask, interruptExisting);
        try {
            synchronized (scheduledTasks) {
                ScheduledFuture<?> future = scheduledExecutor.schedule(updateTask, delay, TimeUnit.MILLISECONDS);
                scheduledTasks.put(updateTask, new WeakReference<ScheduledFuture<?>>(future));
            }
        } catch (Throwable t) {
            reportUnexpected("scheduleRecurrentUpdate", t);
        }
    }

    @Override
    public void scheduleUpdate(PriorityRunnable updateTask, int delay) {
        scheduleUpdate(updateTask, delay, true);
    }

    @Override
    public void runUpdate(int order, PriorityRunnable updateTask) {
        try {
            // This pool's queue is a PriorityBlockingQueue, so a task that has to wait is ordered
            // by its priority; a task that finds an idle core thread starts at once.
            updateExecutor.execute(updateTask);
        } catch (Throwable t) {
            reportUnexpected("runUpdate", t);
        }
    }

    @Override
    public void execute(Runnable task) {
        // The default order of -100 puts plain tasks ahead of waiting tasks with any higher order
        // value.
        execute(-100, task);
    }

    @Override
    public void execute(int order, final Runnable task) {
        if (isLogTrace()) {
            logTrace("queuing " + Strings.systemToString(task) + " " + task);
        }
        // The wrapper gives an arbitrary Runnable the Comparable form the worker queue requires,
        // and it logs when the task actually starts.
        PriorityTask orderedTask = new PriorityTask(order) {
            @Override
            public void run() {
                if (isLogTrace()) {
                    logTrace("executing " + Strings.systemToString(task) + " " + task);
                }
                task.run();
            }
        };
        try {
            workerExecutor.execute(orderedTask);
        } catch (Throwable t) {
            reportUnexpected("execute", t);
        }
    }

    @Override
    public void cancel(Runnable updateTask, boolean interrupt) {
        // remove only succeeds for a task still waiting in that executor's queue; a task that is
        // already running is not stopped here.
        if (updateExecutor.remove(updateTask)) {
          if (isLogTrace()) {
            logTrace("cancel task: updateExecutor removed " + Strings.systemToString(updateTask) + " " + updateTask);
          }
        }
        if (scheduledExecutor.remove(updateTask)) {
            if (isLogTrace()) {
                logTrace("cancel task: scheduledExecutor removed " + Strings.systemToString(updateTask) + " " + updateTask);
            }
        }
        if (workerExecutor.remove(updateTask)) {
            if (isLogTrace()) {
                logTrace("cancel task: workerExecutor removed " + Strings.systemToString(updateTask) + " " + updateTask);
            }
        }
        // A scheduled task is found through its remembered future and cancelled, interrupting a
        // running instance only when interrupt is true; purge then drops cancelled entries from
        // the scheduled queue straight away.
        synchronized (scheduledTasks) {
            WeakReference<ScheduledFuture<?>> futureRef = scheduledTasks.get(updateTask);
            if (futureRef != null) {
                ScheduledFuture<?> future = futureRef.get();
                if (future != null) {
                    future.cancel(interrupt);
                    scheduledExecutor.purge();
                    scheduledTasks.remove(updateTask);
                    futureRef.clear();
                    if (isLogTrace()) {
                        logTrace("cancel task: scheduledExecutor purged " + Strings.systemToString(updateTask) + " " + updateTask);
                    }
                }
            }
        }
    }

    @Override
    public void init(IAppContext appContext) {
        shutdown(appContext);
        appContext.getLogger().debug(this, "initializing update thread manager");
        // Three core threads at thread priority 5 handle delayed and recurring updates.
        scheduledExecutor = new ScheduledThreadPoolExecutor(3, createThreadFactory("update-worker-scheduled", 5));
        //Ordered executor service
        PriorityBlockingQueue<Runnable> updateQueue = new PriorityBlockingQueue<Runnable>(2048);
        // The queue capacity of 2048 is only the initial size and the queue is unbounded, so this
        // pool never grows past its two core threads and extra tasks wait in priority order.
        updateExecutor = new ThreadPoolExecutor(2, 2, 10000, TimeUnit.MILLISECONDS, updateQueue, createThreadFactory("update-worker", 2));
        PriorityBlockingQueue<Runnable> workerQueue = new PriorityBlockingQueue<Runnable>(2048);
        workerExecutor = new ThreadPoolExecutor(2, 2, 60000, TimeUnit.MILLISECONDS, workerQueue, createThreadFactory("execute-worker", 4));
        synchronized (createdExecutors) {
            createdExecutors.put("WorkerExecutor", updateExecutor);
            createdExecutors.put("PriorityExecutor", workerExecutor);
            createdExecutors.put("ScheduledExecutor", scheduledExecutor);
        }
    }

    @Override
    public void shutdown(IAppContext appContext) {
        // This marks the start of the shared budget; each wait below gets whatever is left of
        // TERMINATE_TIMEOUT_MILLIS.
        long startTerminationTime = TimeProvider.elapsedRealtime();

        // updateExecutor stands for the whole set: it is null before the first init and after a
        // shutdown, so a second shutdown does nothing.
        if (updateExecutor != null) {
            if (appContext.getLogger().isDebug(this) && ! OsUtil.isWindows()) {
                appContext.getLogger().debug(this, "shutting down update thread manager");
            }

            scheduledExecutor.shutdown();
            updateExecutor.shutdown();
            workerExecutor.shutdown();

            synchronized (createdExecutors) {
                // Copying into a set lets shutdownExecutor remove registry entries while the loops
                // run, and an executor registered under two names is visited once.
                Set<ExecutorService> executors = new HashSet<>(createdExecutors.values());
                //phase 1 shutdown any other executors
                for (ExecutorService executor : executors) {
                    // Every other executor is told to stop before any wait begins, so they all
                    // wind down in parallel within the budget.
                    if (executor != updateExecutor && executor != workerExecutor && executor != scheduledExecutor) {
                        executor.shutdown();
                    }
                }
                //phase 2 await for termination
                for (ExecutorService executor : executors) {
                    if (executor != updateExecutor && executor != workerExecutor && executor != scheduledExecutor) {
                        // Each call detaches the executor from the registry before waiting on it.
                        shutdownExecutor(executor, getTerminateTimeout(startTerminationTime));
                    }
                }
            }
            // The three main pools are waited on last; their shutdown began at the top, so their
            // queued work has had the longest time to drain.
            shutdownExecutor(scheduledExecutor, getTerminateTimeout(startTerminationTime));
            shutdownExecutor(workerExecutor, getTerminateTimeout(startTerminationTime));
            shutdownExecutor(updateExecutor, getTerminateTimeout(startTerminationTime));
            updateExecutor = null;
            scheduledExecutor = null;
            workerExecutor = null;
            createdExecutors.clear();
            appContext.getLogger().debug(this, "finished shutting down update thread manager");
        }
    }

    private long getTerminateTimeout(long startTerminationTime) {
        long timeSinceTerminationStart = TimeProvider.elapsedRealtime() - startTerminationTime;
        // Returns the remaining budget with a floor of 100 ms; for example after 3500 ms the next
        // wait gets 500 ms, and after 4200 ms it still gets 100 ms.
        long terminationTimeout = Math.max(TERMINATE_TIMEOUT_MILLIS - timeSinceTerminationStart, 100);
        logDebug("terminationTimeout: " + terminationTimeout);
        return terminationTimeout;
    }


    public static ThreadFactory createThreadFactory(String name, int threadPriority) {
        // Threads are named from the given name with a counter appended, and they run at the given
        // Java thread priority.
        return new BasicThreadFactory.Builder()
                .priority(threadPriority)
                .namingPattern(name + "-%d")
                .build();
    }

    @Override
    public ScheduledExecutorService createSingleThreadExecutor(String name, int threadPriority) {
        synchronized (createdExecutors) {
            ExecutorService existing = createdExecutors.get(name);
            // A live executor is reused under its name, while a shut-down one is replaced by a new
            // executor under the same name.
            if (existing == null || existing.isShutdown()) {
                ScheduledExecutorService result = Executors.newSingleThreadScheduledExecutor(createThreadFactory(name, threadPriority));
                createdExecutors.put(name, result);
                return result;
            } else if (existing instanceof ScheduledExecutorService) {
                return (ScheduledExecutorService) existing;
            } else {
                // For example "WorkerExecutor" and "PriorityExecutor" hold plain thread pools and
                // end up here, while "ScheduledExecutor" returns the shared scheduled pool.
                throw new RuntimeException("service " + name + " exists but is not a scheduled service");
            }
        }
    }

    @Override
    public void shutdownExecutor(ExecutorService service, long timeout) {
        shutdownExecutor(detachExecutor(service), service, timeout);
    }

    @Override
    public String detachExecutor(ExecutorService service) {
        String name = null;
        synchronized (createdExecutors) {
            for (Map.Entry<String, ExecutorService> entry : createdExecutors.entrySet()) {
                // Matching is by identity; if one executor has several names, the last one seen is
                // used and only that entry is removed.
                if (entry.getValue() == service) {
                    name = entry.getKey();
                }
            }
        }
        if (name == null) {
            logError("no executor registered for " + service, new Exception("no such executor"));
            // An unregistered executor is still shut down and is logged under its toString.
            name = service.toString();
        } else {
            createdExecutors.remove(name);
        }
        return name;
    }

    public void shutdownExecutor(String name, ExecutorService executorService, long timeout) {
        logDebug("shutting down " + name);
        if (!executorService.isTerminated()) {
            executorService.shutdown();
            try {
                // If the wait runs out with a positive timeout, shutdownNow interrupts running
                // tasks and drops queued ones; with a timeout of zero or less nothing is forced.
                if (!executorService.awaitTermination(timeout, TimeUnit.MILLISECONDS) && timeout > 0) {
                    executorService.shutdownNow();
                }
            } catch(Exception ex) {
                // An interrupted wait also forces shutdown, then gives the executor up to 5000 ms
                // more.
                logError(name + " executor terminate timeout, forcing executor shutdown", ex);
                executorService.shutdownNow();
                try {
                    executorService.awaitTermination(5000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    logError(name + " executor shutdown timeout!!!", ex);
                }
            }
        }
        // An executor still running at this point is only logged, and the caller carries on
        // regardless.
        if (!executorService.isTerminated()) {
            logDebug(name + " was not terminated!");
        }
    }

    private void reportUnexpected(String msg, Throwable ex) {
        // Failures to submit work are reported to the application context instead of being thrown
        // to the caller.
        AppContext.getInstance().reportUnexpectedError(null, msg, ex);
    }
}
