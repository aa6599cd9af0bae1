/*
 * Handles boot and package-replaced broadcasts and decides whether to relaunch the player. A
 * pending upgrade start wins and is launched at once. Otherwise a start happens only if
 * auto-start, fast restart or an upgrade restart applies. After an upgrade restart, a timer chain
 * polls for a recent activity and forces a start if none appears.
 */
package com.evbetia.player.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.IUpgradeHelper;
import com.evbetia.player.util.AndroidDebugUtil;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class BootReceiver extends BroadcastReceiver {

    /**
     * Resolved lazily from Koin on the first getValue in onReceive.
     */
    private Lazy<IUpgradeHelper> upgradeHelperRef = KoinJavaComponent.inject(IUpgradeHelper.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        IAndroidAppContext appContext = AndroidAppContext.getInstance();
        final SharedStore sharedStore = appContext.getSharedStore();
        final ILogger logger = appContext.getLogger();

        IUpgradeHelper upgradeHelper = upgradeHelperRef.getValue();
        // When this is set, the flag is cleared and a start is scheduled immediately, skipping all
        // action checks.
        boolean upgradeBootMustStart = upgradeHelper.upgradeBootMustStart(appContext);

        logger.info(this, "upgradeHelper: " + upgradeHelper.getClass().getName() + " upgradeBootMustStart: " + upgradeBootMustStart);

        if (upgradeBootMustStart) {
            upgradeHelper.clearBootMustStart(appContext);
            App.requestStartAlarm(0);
        } else {
            boolean isPackageReplacedActionUpgradeInstall = "android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction());
            // The return value of clearIsUpgradeRestart is used as the upgrade-restart flag.
            boolean isUpgradeRestart = upgradeHelper.clearIsUpgradeRestart(appContext);

            // A self-update counts as an install only outside an upgrade restart, and is skipped
            // when the env config is debug and the app is debuggable.
            boolean install = isPackageReplacedActionUpgradeInstall && !isUpgradeRestart
                && (!appContext.getEnvConf().isDebug() || !AndroidDebugUtil.isDebuggable(context));

            if (logger.isDebug(this)) {
                logger.debug(this, "boot receiver action " + intent.getAction() + " install=" + install + " upgrade: " + isUpgradeRestart);
            }

            // Without one of these three conditions the broadcast is ignored entirely.
            if (sharedStore.isAutoStart()
                    || appContext.getAppRuntimeProperties().isFastRestart()
                    || isUpgradeRestart) {
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || install) {
                    logger.debug(this, "boot receiver request fast start");
                    App.requestFastStart(context.getApplicationContext(), 0);
                } else if (isPackageReplacedActionUpgradeInstall && isUpgradeRestart) {
                    final IAndroidAppContext p = appContext;

                    // verify the app has started, retrying a few times before forcing a start
                    scheduleVerifyStart(p, 6000, 5);
                }
            }
        }
    }

    /**
     * Each call creates a new Timer, so every check runs on its own timer thread.
     */
    private void scheduleVerifyStart(final IAndroidAppContext appContext, final long delay, final int maxTrial) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                verifyStart(appContext, maxTrial);
            }
        }, delay);
    }

    private void verifyStart(final IAndroidAppContext appContext, final int maxTrial) {
        appContext.getLogger().debug(this, "check start activity: "
                + appContext.getRecentActivity() + " " + maxTrial);
        // With 6000 ms and 5 trials, checks run at about 6, 7, 8, 9, 10 and 11 s; if no recent
        // activity has appeared by the last check, a fast start is forced. Finding any activity
        // ends the chain.
        if (appContext.getRecentActivity() == null) {
            if (maxTrial > 0) {
                appContext.getLogger().debug(this, "no start activity, scheduling check");
                scheduleVerifyStart(appContext, 1000, maxTrial - 1);
            } else {
                appContext.getLogger().info(this, "no recent activity, forcing start ");
                App.requestFastStart(appContext.getContext().getApplicationContext(), 0);
            }
        }
    }
}
