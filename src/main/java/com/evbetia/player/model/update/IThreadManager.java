/*
 * Single entry point for update tasks and plain runnables: callers hand it work to run now, later
 * or repeatedly, and can cancel it. Its lifetime is bracketed by init and shutdown with the app
 * context. It also builds single-thread scheduled executors for other components and later shuts
 * them down or detaches them.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.update.UpdateThreadManager.PriorityRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs update tasks and background work; delays are in milliseconds.
 */
public interface IThreadManager {

    void scheduleRecurrentUpdate(int order, PriorityRunnable updateTask, int delay, int initialDelay, boolean interruptExisting);

    void scheduleUpdate(PriorityRunnable updateTask, int delay, boolean interruptExisting);

    void scheduleUpdate(PriorityRunnable updateTask, int delay);

    void runUpdate(int order, PriorityRunnable updateTask);

    void execute(Runnable task);

    void execute(int order, Runnable task);

    void cancel(Runnable updateTask, boolean interrupt);

    void init(IAppContext appContext);

    void shutdown(IAppContext appContext);

    ScheduledExecutorService createSingleThreadExecutor(String name, int threadPriority);

    void shutdownExecutor(ExecutorService service, long timeout);

    String detachExecutor(ExecutorService service);
}
