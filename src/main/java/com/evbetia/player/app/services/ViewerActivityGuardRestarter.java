/*
 * Schedules a restart of the player process at the next scheduled restart time read from
 * `SharedStore`. When the time comes, `run` queues a graceful restart after the force delay plus 1
 * s and registers for playlist or item end to restart earlier. It also schedules a non-graceful
 * last resort after the force delay plus 10 s. Each path goes through a `RestartInvoker`, and the
 * first one to reach `killAndRestartActivityProcess` calls `cancel`, which makes every later
 * invoker a no-op. The kill destroys the screen or stops the guard monitor, shuts services down,
 * requests a fast start, and then kills the process.
 */
package com.evbetia.player.app.services;

import android.os.Handler;
import android.os.Looper;

import com.evbetia.player.app.App;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.platform.impl.ui.view.video.mediaplayer.VideoPlayerView;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.util.SystemUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

public class ViewerActivityGuardRestarter extends Loggable implements ScreenPresenter.OnPlaylistFinishListener, Runnable {

    /**
     * Locks the restarter while checking `isCancelled`, so it cannot interleave with `cancel`.
     * `restarter` is cleared after running, so a second run does nothing.
     */
    public static class RestartInvoker implements Runnable {
        public ViewerActivityGuardRestarter restarter;
        public boolean graceful;
        public String restartReason = "";

        public RestartInvoker(ViewerActivityGuardRestarter restarter, boolean graceful, String restartReason) {
            this.restarter = restarter;
            this.restartReason = restartReason;
            this.graceful = graceful;
        }

        @Override
        public void run() {
            ViewerActivityGuardRestarter restarter = this.restarter;
            if (restarter != null) {
                synchronized (restarter) {
                    if (!restarter.isCancelled) {
                        AppContext.logger().debug("RestartInvoker", "restarting (" + restartReason + ")");
                        restarter.killAndRestartActivityProcess(graceful);
                    } else {
                        AppContext.logger().debug("RestartInvoker", "cancelled");
                    }
                }
            }
            this.restarter = null;
        }
    }

    ScreenPlayerPresenter playerPresenter;
    ScheduledExecutorService executor;
    Handler handler;
    IAndroidAppContext appContext;
    boolean isRestartOnItem;
    long restartForceDelay;
    boolean isCancelled = false;
    ViewerActivity viewerActivity;

    /**
     * Stores the presenter and activity; `start` must be called afterwards to schedule anything.
     */
    public ViewerActivityGuardRestarter(ScreenPlayerPresenter playerPresenter, ViewerActivity viewerActivity) {
        appContext = viewerActivity.getAppContext();
        Validate.notNull(appContext);
        Validate.notNull(playerPresenter);
        Validate.notNull(viewerActivity);
        this.playerPresenter = playerPresenter;
        this.viewerActivity = viewerActivity;
    }

    /**
     * Can only be called before `cancel`. The handler is bound to the activity's main looper, so
     * queued restarts run on the UI thread. For example, a schedule of 03:00 at 02:30 gives a
     * delay of 1800000 ms; a time already passed gives a negative delay, which the scheduled
     * executor runs immediately.
     */
    public void start() {
        Validate.isTrue(!isCancelled, "restarter is cancelled");
        handler = new Handler(viewerActivity.getMainLooper());
        executor = appContext.getUpdateManager().createSingleThreadExecutor("GuardRestarter", 6);
        SharedStore sh = appContext.getSharedStore();
        isRestartOnItem = sh.isScheduleRestartOnItem();
        restartForceDelay = sh.getScheduleRestartForceDelay();
        Calendar sched = sh.getNextRestartScheduleTime();
        if (isLogDebug()) {
            DateFormat dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault());
            logDebug("setting restart schedule at " + dateFormat.format(sched.getTime()) + ", onitem=" + isRestartOnItem + ", force delay=" + restartForceDelay);
        }

        long delay = sched.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        executor.schedule(this, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true only for the first call. It detaches and shuts down the executor, drops every
     * pending handler callback and nulls all references, so later calls and invokers find nothing
     * to act on.
     */
    public synchronized boolean cancel() {
        boolean wasCanceled = isCancelled;
        if (!isCancelled) {
            isCancelled = true;
            playerPresenter.removeOnFinishListener(this);
            if (executor != null) {
                if (appContext.getUpdateManager() != null) {
                    appContext.getUpdateManager().detachExecutor(executor);
                }
                executor.shutdownNow();
                executor = null;
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            this.playerPresenter = null;
            this.handler = null;
            this.executor = null;
            this.viewerActivity = null;
            this.appContext = null;
        }

        return !wasCanceled;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (!isCancelled) {
                // this is the invoke when the playlist did not finish
                // when schedule time comes
                // due to, for example, some resources are missing, broking
                // the playlist
                queueRestart("scheduled restart (forced - playlist did not finish)", true, restartForceDelay + 1000);

                // restart on playlist (or item) end if it comes before the forced restart
                playerPresenter.addOnFinishListener(this);

                // this is the last resort to kill and restart the process - even if the playlist does not want to finish, do this.
                executor.schedule(new RestartInvoker(this, false, "scheduled restart forced kill - regular restart did not perform"), restartForceDelay + 10 * 1000, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Returning false stops the playlist from continuing once a restart is queued; when
     * `isRestartOnItem` is set, item ends handle the restart instead.
     */
    @Override
    public boolean onPlaylistFinish(ScreenPresenter presenter) {
        boolean canContinueExecution = true;
        if (!isRestartOnItem) {
            queueRestart("scheduled restart on playlist finish", true, 0);
            canContinueExecution = false;
        }
        return canContinueExecution;
    }

    @Override
    public boolean onPlaylistItemFinish(ScreenPresenter presenter) {
        boolean canContinueExecution = true;
        if (isRestartOnItem) {
            queueRestart("scheduled restart on item finish", true, 0);
            canContinueExecution = false;
        }
        return canContinueExecution;
    }

    /**
     * A delay of zero or less posts at once. After `cancel`, `handler` is null, and the
     * `isCancelled` check keeps it from being used.
     */
    public synchronized void queueRestart(String reason, boolean graceful, long delay) {
        if (isLogDebug()) {
            String delayM = delay > 0 ? "after " + delay + " ms" : "now";
            logDebug("queueRestart " + (delayM + ", reason: " + reason));
        }
        if (!isCancelled) {
            RestartInvoker invoker = new RestartInvoker(this, graceful, reason);
            if (delay <= 0) {
                this.handler.post(invoker);
            } else {
                handler.postDelayed(invoker, delay);
            }
        } else {
            logDebug("performRestart: cancelled");
        }
    }

    /**
     * The activity and context are copied before `cancel` nulls them. A false result from `cancel`
     * means another path already restarted, so this one returns.
     */
    public synchronized void killAndRestartActivityProcess(boolean restartGracefully) {
        ViewerActivity v = this.viewerActivity;
        IAndroidAppContext appContext = this.appContext;

        boolean wasCancelled = !cancel();

        if (wasCancelled) {
            logDebug("killAndRestartActivityProcess: the restart was cancelled, skip");
            return;
        }

        killAndRestartActivityProcess(v, appContext, restartGracefully);
    }

    /**
     * Static and synchronized on the class, so only one kill sequence runs at a time. Errors
     * during cleanup are printed, and the fast start and kill still go ahead.
     */
    public synchronized static void killAndRestartActivityProcess(ViewerActivity viewerActivity, IAndroidAppContext appContext, boolean restartGracefully) {
        ObjectLogger logger = new ObjectLogger(appContext.getLogger(), ViewerActivityGuardRestarter.class);
        try {
            logger.info("killAndRestartActivityProcess");

            // kill view and kill guard monitor service to avoid it restarting viewer
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                viewerActivity.destroyScreen(true);
            } else {
                appContext.getApplicationServices().getGuardMonitor().guardMonitorStop(viewerActivity.getApplicationContext());
                logger.info("killAndRestartActivityProcess: not a UI thread, perfrorming service cleanup only");
            }
            appContext.shutdownAllServices();
        } catch (Throwable ex) {
            SystemUtil.printStackTrace(System.err, "error terminating services before process restart", ex);
        }

        // The player start is requested 2000 ms ahead, before this process is killed.
        App.requestFastStart(viewerActivity.getApplicationContext(), 2000);
        // kill and try to restart process
        logger.info("invoke terminate and restart of current process with pid pid=" + android.os.Process.myPid());

        final ObjectLogger thislogger = logger;
        // Runs on a timer thread 100 ms later, so the caller, possibly the UI thread, returns
        // first. It waits up to 5000 ms for video release and then kills its own pid whether or
        // not the release finished.
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                try {
                    // wait a bit until all resources that need cleanup are
                    // cleaned.
                    boolean ok = false;
                    try {
                        ok = VideoPlayerView.waitForRelease(5000);
                    } catch (Exception ex) {
                    }
                    if (!ok) {
                        thislogger.warn("some resources can not be cleaned up");
                    }
                    thislogger.info("killing process " + android.os.Process.myPid());
                    android.os.Process.killProcess(android.os.Process.myPid());

                } catch (Throwable ex) {
                    SystemUtil.printStackTrace(System.err, "error terminating process", ex);
                }
            }
        };

        new Timer().schedule(t, 100);
    }
}
