/*
 * Hosts the full-screen playback screen. onCreate builds a ScreenPlayerModel and a
 * ScreenPlayerPresenter into the window's decor view through createScreen, onStart starts the
 * presenter, and onStop and onDestroy tear both down through destroyScreen, which keeps the model
 * when only the view has to be rebuilt. When a previous instance is still live, its stop and this
 * instance's creation, start and resume are queued in order on a main-thread Handler. Touches,
 * swipes, keys and mouse releases become slide navigation, app or URL launches, an exit to
 * EntryActivity, or RFID, remote and thermometer events. Full-screen window flags are reapplied
 * after resizes once touches stop, and a restart guard, a view-alive monitor and a 30-second
 * status heartbeat run while a screen exists.
 */
package com.evbetia.player.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evbetia.player.app.analytics.AnalyticsEntryPoint;
import com.evbetia.player.app.analytics.EventParamKey;
import com.evbetia.player.app.analytics.EventParamValue;
import com.evbetia.player.app.analytics.EventType;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AndroidDeviceOrientation;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.event.thermometer.ThermometerEventsHandler;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.app.serialevents.SerialEventsManager;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.services.ViewerActivityGuardMonitorService;
import com.evbetia.player.app.services.ViewerActivityGuardRestarter;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.platform.impl.ui.bridge.ContainerViewBridge;
import com.evbetia.player.platform.impl.ui.view.render.SurfaceRenderView;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.util.AndroidDeviceUtilsKt;
import com.evbetia.player.util.permissions.CameraPermissionRequester;

import dagger.hilt.android.EntryPointAccessors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

/**
 * Implements IPlayStateDispatcher by fanning pause and resume out to registered listeners, and
 * IScreenControlHandler so the presenter can suspend or resume the delayed re-hiding of the system
 * bars.
 */
public class ViewerActivity extends YouTubeBaseActivity implements IPlayStateDispatcher, ScreenPlayerPresenter.IScreenControlHandler {

    /**
     * Prefixes put in front of events passed to EventsHandler.onEvent: "MOUSE:UP" for a released
     * touch, and "RFID:" followed by the collected key labels when Enter or Delete arrives.
     */
    public static final String MOUSE_PREFIX = "MOUSE:";
    public static final String RFID_PREFIX = "RFID:";

    /**
     * Intent action that isFastRestart detects; createScreen passes fastRestart=true to a new
     * model when the intent carries it or when the runtime properties report a fast restart.
     */
    public static final String ACTION_FAST_RESTART = "novi.viewer.ACTION_FAST_RESTART";

    /**
     * Milliseconds. It is the quiet period after the last touch before system bars are re-hidden,
     * and, plus 200 ms, the minimum hold for a top-left corner touch that exits to EntryActivity.
     */
    static final int AUTOHIDE_DELAY = 3000;
    /**
     * Same value as View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, held as a constant; setupView ORs it
     * into the decor view's system UI flags and it is also passed to window.addFlags.
     */
    private static final int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = 0x00001000;
    /**
     * Remote Config key read by isAmazonDsStickFixEnabled, and only read at all when the device is
     * detected as that stick.
     */
    private static final String RC_AMAZONDSSTICK_FIX_ENABLED = "amazonds_dev6146_fix_enabled";
    ObjectLogger logger;

    private ViewerActivityGuardRestarter guardRestarter;

    private ViewGroup screenView;

    /**
     * Set in onStartInternal and cleared in onStop; setupWindowHandler does nothing while it is
     * false, so pending auto-hide work stops once the activity has stopped.
     */
    private boolean isStarted = false;

    /**
     * elapsedRealtime of the latest ACTION_DOWN; it drives long-touch detection, the auto-hide
     * delay and the once-per-touch swipe launch.
     */
    private long lastTouchTime = 0;
    /**
     * Compared with lastTouchTime so a swipe launches only once per touch, and checked on
     * ACTION_UP so a release within 1000 ms of a swipe launch does not also fire the touch launch.
     */
    private long lastSwipeTime = 0;


    /**
     * Position of the current ACTION_DOWN; ACTION_MOVE measures swipe distance from here.
     */
    private float swipeStartX;
    private float swipeStartY;
    private boolean isPaused = false;
    private Lazy<IDevicePullingService> deviceService = KoinJavaComponent.inject(IDevicePullingService.class);
    /**
     * Iterated by dispatchOnPause and dispatchOnResume in the order listeners were added.
     */
    private List<IPauseResumeListener> playStateListeners = new ArrayList<IPauseResumeListener>(0);
    int lastOrientation;
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);
    /**
     * Collects display labels from an RFID reader or keyboard until Enter or Delete; set to null
     * after each dispatch and rebuilt from an empty string on the next accepted key.
     */
    private String keyboardInput = "";

    @Override
    public void addPauseResumeListener(IPauseResumeListener listener) {
        playStateListeners.add(listener);
    }

    @Override
    public void removePauseResumeListener(IPauseResumeListener listener) {
        playStateListeners.remove(listener);
    }

    /**
     * isPaused is set before listeners are notified, so a listener calling isPaused() from its
     * onPause already sees true.
     */
    private void dispatchOnPause() {
        isPaused = true;
        for(IPauseResumeListener listener : playStateListeners) {
            listener.onPause();
        }
    }

    @Override
    public void onUserInteraction() {
        // Every key, touch or trackball interaction resets the presenter's next-item countdown;
        // the presenter is null between destroyScreen and createScreen, hence the check.
        super.onUserInteraction();
        if(playerPresenter != null)
            playerPresenter.resetNextItemCountdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // CameraPermissionRequester consumes the result when it returns true; every other request
        // falls through to the base implementation.
        if (CameraPermissionRequester.onRequestPermissionsResult(requestCode, grantResults)) return;

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void dispatchOnResume() {
        // Cleared before notifying, mirroring dispatchOnPause.
        isPaused = false;
        for(IPauseResumeListener listener : playStateListeners) {
            listener.onResume();
        }
    }
    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger = new ObjectLogger(AppContext.logger(), this);
        logger.info("ViewerActivity onCreate");
        super.onCreate(savedInstanceState);

        // If the last created viewer is another instance that has not terminated, its stop and
        // this instance's real creation are posted to the main handler, so both run after onCreate
        // returns and in that order; asyncStart then makes onStart and onResume queue behind them.
        if (lastViewer != null && lastViewer != this && !lastViewer.isTerminated) {
            // stop the previous instance first, then create this one
            asyncStart = true;
            final ViewerActivity stoppingViewer = lastViewer;
            logger.info("A previous instance " + stoppingViewer.getId() + " is not terminated: terminating and starting asynchronously");
            Toast.makeText(this, "stopping previous player instance", Toast.LENGTH_LONG).show();

            asyncStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    // manual=true tears the old screen down without calling its Activity.onStop,
                    // which must come only from the framework callback, and marks that instance
                    // terminated so its own later onStop and onDestroy skip the teardown.
                    stoppingViewer.onStop(true);
                    onCreateInternal(savedInstanceState);
                }
            });
        } else {
            onCreateInternal(savedInstanceState);
        }

        // Assigned before the posted creation has run, so any instance created meanwhile already
        // sees this one as the live viewer.
        lastViewer = this;
        isTerminated = false;
        logger.debug(this.getId() + " finished onCreate (though the async part may be still running)");
        // Serial device listening starts on every creation; connections are closed only by
        // onDestroy of the instance that is still lastViewer.
        SerialEventsManager serialEventsManager = SerialEventsManager.getInstance(this);
        serialEventsManager.tryToListenDevice();
    }

    /** Support for asynchronous start **/
    private boolean asyncStart = false;
    /**
     * Bound to the main thread's looper; posts run first in, first out, which keeps stop, create,
     * start and resume in sequence.
     */
    private Handler asyncStartHandler = new Handler();

    /**
     * Static reference to the most recently created viewer, used to detect a live predecessor and
     * to limit device-service and serial cleanup in onDestroy to the current viewer.
     */
    private static ViewerActivity lastViewer;
    private boolean isTerminated = false;

    public void onCreateInternal(Bundle savedInstanceState)
    {
        logger.debug(getId() + " onCreateInternal");
        isLogDebug = logger.isLogDebug();
        IAndroidAppContext appContext = getAppContext();
        // Must be assigned before createScreen, because createScreen calls destroyScreen, which
        // calls stopRestartGuard, which stops this monitor without a null check.
        screenAliveMonitor = getAppContext().getApplicationServices().getGuardMonitor().createViewMonitor();

        if (getSharedStore().isLogRecorderEnabled()) {
            appContext.getApplicationServices().getLogRecorder().startRecord(getApplicationContext(), "play");
        }

        // getRequestedOrientation is overridden to read the stored preference, so this call pushes
        // that preference into the activity.
        setRequestedOrientation(getRequestedOrientation());
        restoreMonitorCancel();

        if (isLogDebug) {
            logger.debug(this.getId() + " onCreate,  action='" + getIntent().getAction() +
                    "', pid=" + android.os.Process.myPid() +
                    ", appInstance="+getApplication());
        }
        // Baseline for onConfigurationChanged, which restarts the screen only when the orientation
        // differs from this value.
        lastOrientation = getResources().getConfiguration().orientation;


        if (getSharedStore().isDebug()) {
            logger.info("==== Viewer is running in debug mode =====");
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectCustomSlowCalls()
                    .penaltyLog()
                    .permitAll()
                    .build());

            // In debug mode every VM policy violation is logged rather than being fatal.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        } else {
            logger.info("==== Viewer is running in release mode =====");
        }

        // Only this emulator product enables the '~' resize toggle in onKeyDown.
        isEmulator = Build.PRODUCT.equals("sdk_x86");
        isFullScreen = getSharedStore().isFullScreen();

        setupWindow();
        // Real physical display size, used as the first size of the model and presenter; the
        // layout listener in createScreen later replaces it with the laid-out size of the view.
        lastDisplaySize = getDisplaySize();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // density * 160 is the display's dots per inch, and dividing by 2.45 gives the
        // pixels-per-centimetre figure used for the corner zone; for example density 2.0 gives
        // (int)(320 / 2.45) = 130.
        pixelPerCm = (int)((metrics.density * 160.f) / 2.45f);

        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();

        // Every branch returns false, so this listener never reports a touch as consumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Side of the top-left corner square, two of the units above; at density 2.0 that
                // is 260 px.
                int cornerSize = (int)(2 * pixelPerCm);
                boolean launchOnTouch = getSharedStore().isLaunchOnTouch();
                boolean launchOnSwipe = getSharedStore().isLaunchOnSwipe();

                int action = event.getActionMasked();
                // Raw coordinates are screen-absolute, so a touch is in the corner only when both
                // raw X and raw Y are within cornerSize, whatever the view's offset or rotation.
                final boolean touchOutOfCorner = (event.getRawX() > cornerSize) || (event.getRawY() > cornerSize);

                if (action == MotionEvent.ACTION_DOWN) {
                    lastTouchTime = SystemClock.elapsedRealtime();
                    swipeStartX = event.getX();
                    swipeStartY = event.getY();

                    // With launch-on-touch but not launch-on-swipe, the launch happens at once on
                    // touch-down outside the corner; with both set it waits for ACTION_UP so a
                    // swipe can take precedence.
                    if (launchOnTouch && !launchOnSwipe && touchOutOfCorner) {
                        // we should not navigate on the touch as we have launch on touch option set
                        launchAppOrUrl(getSharedStore().getLaunchOnTouchAppPackage(), getSharedStore().getLaunchOnTouchAppExtra());
                    } else if (getAppContext().getSharedStore().isNavigateOnTouch() && playerPresenter != null && screenView != null) {
                        // Navigation by thirds of the screen view: on a 1920 px width, x up to 640
                        // goes back a slide, x from 1280 goes forward, and the middle third does
                        // nothing.
                        int x = (int) event.getX();
                        if (x <= (screenView.getWidth() / 3)) {
                            playerPresenter.switchToPrevSlide();
                        } else if (x >= (screenView.getWidth() * 2 / 3)) {
                            playerPresenter.switchToNextSlide();
                        }
                    }
                }
                else if (action == MotionEvent.ACTION_UP) {
                    boolean stopOnTouch = getSharedStore().isStopOnTouch();
                    // Exit to EntryActivity only for a touch that started and ended in the corner
                    // and lasted at least 3200 ms.
                    if (!touchOutOfCorner && SystemClock.elapsedRealtime() - lastTouchTime >= (AUTOHIDE_DELAY + 200)) {
                        // long touch
                        if (isLogDebug) {
                            logger.debug(getId() + ": starting entry task");
                        }
                        Intent intent = new Intent(ViewerActivity.this, EntryActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // With dismiss-start-screen set, EntryActivity is not kept in history once
                        // the user leaves it.
                        if (getSharedStore().isDismissStartScreen()) {
                          intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        }
                        AppContext.logger().info(ViewerActivity.this,"ViewerActivity suppressing entry auto-start after long-touch exit");
                        // Written to the shared store before EntryActivity is started, so the flag
                        // is already set when that activity begins.
                        getSharedStore().setEntryAutoStartSuppressed(true);
                        startActivity(intent);
                        finish();
                    } else {
                        // Otherwise stop-on-touch sends the whole task to the background instead
                        // of finishing; the combined touch-and-swipe mode launches on release only
                        // if no swipe launched within the last second.
                        if (stopOnTouch) {
                            if (isLogDebug) {
                                logger.debug(getId() + ": stop on touch");
                            }
                            moveTaskToBack(true);
                        } else if (launchOnTouch && launchOnSwipe && (SystemClock.elapsedRealtime() - lastSwipeTime >= 1000)) {
                            launchAppOrUrl(getSharedStore().getLaunchOnTouchAppPackage(), getSharedStore().getLaunchOnTouchAppExtra());
                        }
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    float diffX = event.getX() - swipeStartX;
                    float diffY = event.getY() - swipeStartY;

                    // Moves shorter than swipeLengthThreshold pixels are ignored; squared lengths
                    // avoid a square root, e.g. dx 12 and dy 15 give 144 + 225 = 369, under 400,
                    // so no swipe.
                    if (diffX * diffX + diffY * diffY < swipeLengthThreshold * swipeLengthThreshold)
                        return false;

                    // lastSwipeTime is older than lastTouchTime only until the first launch within
                    // the current touch, so each touch launches at most once by swiping.
                    if (getSharedStore().isLaunchOnSwipe() && lastSwipeTime < lastTouchTime) {
                        lastSwipeTime = SystemClock.elapsedRealtime();
                        launchAppOrUrl(getSharedStore().getLaunchOnSwipeAppPackage(), getSharedStore().getLaunchOnSwipeAppExtra());
                    }
                }
                return false;
            }
        });

        createScreen();
        logger.info(getId() + " CREATE complete");
        logger.debug(getId() + " finished onCreateInternal");
    }

    private void launchAppOrUrl(String appOrUrl, String urlParams) {
        if (appOrUrl.startsWith("http://") || appOrUrl.startsWith("https://")) {
            String url= screenPlayerModel.transformText(appOrUrl);
            if (!openUrl(url)) {
                logger.error("failed to open URL: " + url);
            }
        } else if (!openApp(appOrUrl, screenPlayerModel.transformText(urlParams))) {
            logger.error("failed to start application with package name: " + appOrUrl);
        }
    }

    /**
     * Any exception from parsing or startActivity, such as no activity handling ACTION_VIEW for
     * the URI, is logged and reported as false.
     */
    private boolean openUrl(String uri) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(browserIntent);
            return true;
        } catch (Exception e) {
            logger.warning("exception while opening url:", e);
            return false;
        }
    }

    /**
     * Turns the launch intent into an ACTION_SEND text/plain intent whose EXTRA_TEXT comes from
     * "key=value;..." pairs: alias puts a PRINTER tag at the front, body values are appended in
     * order, and other keys are only logged. For "printerapp=1;body=Hi;alias=P1" the text is
     * "<PRINTER alias='P1'>Hi". The same intent object is modified and returned.
     */
    private Intent handleQuickPrinterAppParams(Intent i, String extra){
        if (extra == null)
            return i;
        Intent intent = i;
        String[] extraParams = extra.split(";");
        String key;
        String value;
        int index;
        String query = "";
        for (String extraParam: extraParams) {
            index = extraParam.indexOf('=');
            key = extraParam.substring(0, index);
            value = extraParam.substring(index + 1);
            getAppContext().getLogger().info(this,"ViewerActivity handleQuickPrinterAppParams - " +
                    " param: key - '" + key + "' , value - '" + value + "'");
            if (key.equals("alias")) {
                query = "<PRINTER alias='" + value + "'>" + query;
            } else if (key.equals("body")){
                query = query + value;
            }
        }
        intent.setAction("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, query);
        getAppContext().getLogger().info(this, "ViewerActivity openApp - " +
                " print: " + query);
        return intent;
    }

    /**
     * A null launch intent means the package cannot be launched, and false is returned. Extras are
     * "key=value;flag" entries split at the first '='; entries without '=' become boolean true
     * extras, e.g. "mode=kiosk;full" gives mode="kiosk" and full=true. If "printerapp" occurs
     * anywhere in the string, printer handling replaces this parsing. Any exception is logged and
     * reported as false.
     */
    private boolean openApp(String packageName, String extra) {
        getAppContext().getLogger().info(this, "ViewerActivity openApp - start - " +
                "packageName: " + packageName + " , " +
                "extra: " + extra);
        PackageManager packageManager = getPackageManager();
        try {
            Intent i;
            i = packageManager.getLaunchIntentForPackage(packageName);
            if(i == null) {
                return false;
            }
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            if(!StringUtils.isBlank(extra) ) {
                if (StringUtils.contains(extra, "printerapp")){
                    i = handleQuickPrinterAppParams(i, extra);
                } else {
                    String[] extraParams = extra.split(";");
                    String key;
                    String value;
                    int index;
                    for (String extraParam : extraParams) {
                        index = extraParam.indexOf('=');
                        if (index == -1) {
                            i.putExtra(extraParam, true);
                        } else {
                            key = extraParam.substring(0,index);
                            value = extraParam.substring(index+1);
                            i.putExtra(key, value);
                        }
                    }
                }
            }
            startActivity(i);
            return true;
        } catch (Exception e) {
            logger.warning("exception while starting application:", e);
            return false;
        }
    }

    private void createScreen() {
        // Removes any existing presenter and view first while keeping the model, so a repeated
        // call reuses the model instead of building a second one.
        destroyScreen(false);

        IAndroidAppContext appContext = getAppContext();

        if (screenPlayerModel == null) {
            appContext.initScreenServices();

            String screenKey = appContext.getPlaybackScreenKey();
            boolean fastRestart = false;
            // Fast restart is enabled when either the runtime properties report it or the intent
            // carries ACTION_FAST_RESTART.
            boolean isConfFastRestart = appContext.getAppRuntimeProperties().clearFastRestart();
            boolean isActionFastRestart = isFastRestart(getIntent());

            if (isLogDebug) {
                if (isConfFastRestart || isActionFastRestart) {
                    if (isConfFastRestart)
                        logger.debug("fast restart requested by configuration");

                    if (isActionFastRestart)
                        logger.debug("fast restart requested by action");
                } else {
                    logger.debug("fast restart requested: false");
                }
            }

            IPropertyStore preferences = appContext.getEnvConf().getPreferences();
            // "__restartedConf" is written by the configuration listener just before the process
            // restart; on the next model creation it is read, cleared so the toast shows only
            // once, and announced.
            if (appContext.getEnvConf().getPreferences().get("__restartedConf") != null) {
                String fromConf = preferences.getString("__restartedConf");
                preferences.putString("__restartedConf", null);
                logger.debug("Configuration '" + fromConf + "' has been applied");
                Toast.makeText(this, "Configuration '" + fromConf + "' has been applied", Toast.LENGTH_LONG).show();
                if (guardRestarter != null) {
                    guardRestarter.run();
                }
            }

            fastRestart = isActionFastRestart || isConfFastRestart;
            screenPlayerModel = new ScreenPlayerModel(appContext, screenKey, lastDisplaySize.x, lastDisplaySize.y, fastRestart);
            appContext.setLoadContext(screenPlayerModel.getLoadContext());

            // On a configuration update the listener returns true immediately and posts the
            // restart to the UI thread, where it optionally shows a toast, stores the
            // configuration label (empty when null) under "__restartedConf", and kills and
            // restarts the process, through the active guard restarter when there is one.
            screenPlayerModel.setConfUpdateListener(new ScreenPlayerModel.IPlayerConfListener() {
                @Override
                public boolean onUpdate(final PlayerConfVO conf) {
                    getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (appContext.getSharedStore().isNotifyOn()) {
                                Toast.makeText(getApplicationContext(), "Restarting to apply configuration", Toast.LENGTH_LONG).show();
                            }

                            String confName = conf.getConfInfo().getLabel();
                            if (confName == null) confName = "";

                            preferences.putString("__restartedConf", confName);

                            if (guardRestarter != null) {
                                guardRestarter.killAndRestartActivityProcess(true);
                            } else {
                                ViewerActivityGuardRestarter.killAndRestartActivityProcess(ViewerActivity.this, appContext, true);
                            }
                        }
                    });

                    return true;
                }
            });
        } else {
            // Here we are restoring previously destroyed activity
            screenPlayerModel.activateUpdate();
        }

        // A new presenter is built on each call, registered with the app context and given this
        // activity as its control handler.
        playerPresenter = new ScreenPlayerPresenter(appContext);
        appContext.setPlayerActivity(this);

        playerPresenter.setSize(lastDisplaySize.x, lastDisplaySize.y);

        playerPresenter.setControlHandler(this);

        // The decor view is wrapped as the parent container; the presenter creates its view inside
        // it and screenView is that view's ViewGroup.
        final ContainerViewBridge decorView = new ContainerViewBridge((ViewGroup) getWindow().getDecorView());
        playerPresenter.createView(decorView, screenPlayerModel);
        screenView = (ViewGroup) ((ContainerViewBridge) playerPresenter.getView()).getViewGroup();

        Point physicalDisplaySize;
        // With the stick fix enabled, the view is sized to the real display; otherwise it matches
        // its parent.
        if (this.isAmazonDsStickFixEnabled()) {
            physicalDisplaySize = getDisplaySize();
        } else {
            physicalDisplaySize = new Point(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The width and height are either the real pixel size or MATCH_PARENT on both axes.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(physicalDisplaySize.x, physicalDisplaySize.y);
        screenView.setLayoutParams(p);
        // Lets children draw beyond screenView's bounds.
        screenView.setClipChildren(false);

        screenView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // On each real size change, lastDisplaySize is updated in place, the cached
                // attributes are cleared, and window setup is rescheduled unless the presenter has
                // suspended bar hiding; on the stick with the fix on, a landscape layout while the
                // rotated-view preference is set reports an event and reruns the rotation.
                int newWidth = right - left;
                int newHeight = bottom - top;
                if (lastDisplaySize.x != newWidth || lastDisplaySize.y != newHeight) {
                    lastDisplaySize.x = newWidth;
                    lastDisplaySize.y = newHeight;
                    lastAttributes = null;
                    if (!suppressAppBarHide) {
                        setupWindowDelayed();
                    }
                    if (ViewerActivity.this.isAmazonDsStickFixEnabled() && newWidth > newHeight && appContext.getSharedStore().isPlayerViewRotated()) {
                        ViewerActivity.this.sendAnalyticsEvent(EventType.NS_CUSTOM_EVENT, "amazon_ds_stick_portrait_relayout");
                        ViewerActivity.this.rotateMainViewDelayedIfNeeded();
                    }
                }
            }
        });


        setContentView(screenView);
        // Rotation runs 100 ms later, after the first layout.
        rotateMainViewDelayedIfNeeded();
        // Placed after screenView exists, because the keep-alive monitor only starts for a
        // non-null screenView.
        runRestartGuard();
        getAppContext().getPlayerStatus().updateLastPlayingTime();
        getAppContext().getPlayerStatus().setPlayState(PlayerStatus.PlayState.started);

        // Once the posted runnable runs, a process-wide uncaught exception handler is installed
        // that logs and reports the error, asks App for a fast start in 2000 ms, then kills the
        // process. Each step has its own try, so a failed report still requests the restart and
        // the kill always happens. Every createScreen installs a fresh handler that replaces the
        // previous one.
        playerPresenter.getView().post(new Runnable() {
            @Override
            public void run() {
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        try {
                            Log.wtf(this.getClass().getName(), "uncaught global exception", e);
                            System.out.println("killing process due to uncaught exception");
                            AppContext.getInstance().reportUnexpectedError(null, "uncaught global exception", e);
                        } catch (Throwable ignored) {
                        }

                        try {
                            App.requestFastStart(getApplicationContext(), 2000);
                        } catch (Throwable ex) {
                            System.out.println("request restart failed");
                        }

                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
        });

        playerPresenter.setViewScreenColor(decorView);

        // The runtime debug overlay is an 800 x 720 half-transparent grey surface on the screen
        // view; RtDebug sends to its renderer until destroyScreen clears the handler.
        if (getSharedStore().isRuntimeDebugEnabled()) {
            rtDebugRenderer = new RtDebugRenderer(appContext);

            rtDebugView = new SurfaceRenderView(getApplicationContext(), rtDebugRenderer);
            rtDebugView.setBackgroundColor(0x88888888);
            rtDebugView.setLayoutParams(new ViewGroup.LayoutParams(800, 720));

            screenView.addView(rtDebugView);
            RtDebug.setHandler(rtDebugRenderer);
        }

        // Starts the heartbeat loop below.
        screenView.post(statusUpdater);
    }

    private void rotateMainViewDelayedIfNeeded() {
        // Removing the pending runnable first collapses bursts of requests into one rotation 100
        // ms after the last request.
        this.screenView.removeCallbacks(this.rotationRunnable);
        this.screenView.postDelayed(this.rotationRunnable, 100);
    }

    /**
     * Refreshes the last playing time and re-posts itself every 30 s on the presenter's view; once
     * the presenter is gone, stopped or viewless the loop ends, and only the next createScreen
     * starts it again.
     */
    Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerPresenter != null && playerPresenter.isStarted() && playerPresenter.getView() != null) {
                getAppContext().getPlayerStatus().updateLastPlayingTime();
                playerPresenter.getView().postDelayed(this, 30000);
            }
        }
    };

    /**
     * Marks playback stopped, stops the guards and destroys the presenter, detaching its view if
     * it is still attached. With destroyModel the model is terminated and the screen services
     * destroyed; otherwise only model updates are paused so createScreen can reuse the model. A
     * second call finds null fields and only repeats the status, guard and service steps.
     */
    public void destroyScreen(boolean destroyModel) {
        IAndroidAppContext appContext = getAppContext();
        appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);
        logger.info("destroyScreen (destroyModel="+destroyModel+")");
        stopRestartGuard();

        boolean hadPresenter = playerPresenter != null;

        if (playerPresenter != null) {
            if (isLogDebug) logger.debug("destroyScreen destroying screen presenter");

            playerPresenter.setControlHandler(null);
            playerPresenter.destroy();

            if (screenView.getParent() != null) {
                logger.warn("screenPresenter.destroy did not remove view from parent");
                ((ViewGroup)screenView.getParent()).removeView(screenView);
            }

            screenView = null;
            appContext.setPlayerActivity(null);
            playerPresenter = null;
        }

        if (rtDebugView != null) {
            rtDebugView = null;
            rtDebugRenderer = null;
            RtDebug.setHandler(null);
        }

        if (destroyModel) {
            if (isLogDebug) logger.debug("destroyScreen destroying model");

            if (screenPlayerModel != null) {
                screenPlayerModel.terminate();
                screenPlayerModel = null;
                appContext.setLoadContext(null);
            }

            if (isLogDebug) logger.debug("destroyScreen destroying services");
            appContext.destroyScreenServices();
        } else {
            if (screenPlayerModel != null) {
                // deactivate updates - will be activated in createScreen
                if (isLogDebug) logger.debug("destroyScreen deactivating model updates");
                screenPlayerModel.deactivateUpdate();
            }
        }

        // The log recorder gets a "stop" record only when a presenter actually existed.
        if (hadPresenter && getSharedStore().isLogRecorderEnabled()) {
            appContext.getApplicationServices().getLogRecorder().startRecord(getApplicationContext(), "stop");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logger.debug("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        // Only the SENSOR orientation restarts the screen; with a fixed orientation
        // lastOrientation is not updated and nothing is rebuilt.
        if(lastOrientation != getResources().getConfiguration().orientation){
            if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR){
                lastOrientation = getResources().getConfiguration().orientation;
                logger.debug("onConfigurationChanged: screen orientation was changed, restarting playback");
                restartActivityScreen();
            }
        }
    }

    /**
     * Rebuilds the presenter and view around the existing model and starts playback immediately.
     */
    public void restartActivityScreen() {
        logger.info("restartActivityScreen");
        destroyScreen(false);
        createScreen();
        playerPresenter.start();
    }

    /**
     * Cached in onCreateInternal and false before it runs, so earlier debug logging is skipped.
     */
    boolean isLogDebug;
    /**
     * Set by suspendAppBarHide; stops the layout listener from rescheduling window setup.
     */
    boolean suppressAppBarHide = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle key down events here
        if (isEmulator && event.getUnicodeChar() == '~') {
            FrameLayout.LayoutParams p;

            // On the emulator '~' toggles screenView between 1280 x 720 and 1280 x 672 to exercise
            // the resize path; starting from 720, the first press applies 672 and stores 400, the
            // next applies 720.
            if (emulatorTestWidth > 719) {
                p = new FrameLayout.LayoutParams(1280, 672);
                emulatorTestWidth = 400;
            } else {
                p = new FrameLayout.LayoutParams(1280, 720);
                emulatorTestWidth = 720;
            }

            screenView.setLayoutParams(p);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Ctrl+Alt+D on key release builds the debug archive from the current screen view.
        if (event.isCtrlPressed() && event.isAltPressed()) {
            if (Character.toLowerCase(event.getDisplayLabel()) == 'd') {
                // Generate the debug archive without asking
                SettingsActivity.createDebugInfoZip(this, screenView);
            }
        } else if (AppContext.getInstance().getSharedStore().isUseRfIdReader()) {
            // Only digits, letters, the GRAVE to AT key-code range and the listed symbols, Enter
            // and Delete are collected; every other key is ignored.
            if (1 == event.getAction() && // ACTION_UP
               (   (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9) ||
                   (event.getKeyCode() >= KeyEvent.KEYCODE_A && event.getKeyCode() <= KeyEvent.KEYCODE_Z) ||
                   (event.getKeyCode() >= KeyEvent.KEYCODE_GRAVE && event.getKeyCode() <= KeyEvent.KEYCODE_AT) ||
                    event.getKeyCode() == KeyEvent.KEYCODE_STAR ||
                    event.getKeyCode() == KeyEvent.KEYCODE_POUND ||
                    event.getKeyCode() == KeyEvent.KEYCODE_COMMA ||
                    event.getKeyCode() == KeyEvent.KEYCODE_PERIOD ||
                    event.getKeyCode() == KeyEvent.KEYCODE_SPACE ||
                    event.getKeyCode() == KeyEvent.KEYCODE_PLUS ||
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                    event.getKeyCode() == KeyEvent.KEYCODE_DEL
               )) {

                // Enter or Delete ends a code. It is a remote event when integration is on, the
                // prefix is non-empty and the input starts with it or the prefix contains "ALL";
                // otherwise a thermometer event when enabled and the input starts with that
                // prefix; otherwise an "RFID:" event. The initial value is empty, so an Enter
                // before any key sends "RFID:", while after a dispatch the null value makes a lone
                // Enter do nothing.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if (keyboardInput != null) {
                        boolean isRemoteEventsEnabled = AppContext.getInstance().getSharedStore().isPrefUseRemoteEventsIntegration();
                        logger.info("keyboard input: " + keyboardInput);
                        boolean isSendRemoteEvent = isRemoteEventsEnabled && StringUtils.isNotEmpty(AppContext.getInstance().getSharedStore().getPrefIotRemoteEventPrefix()) &&
                                (StringUtils.startsWith(keyboardInput, AppContext.getInstance().getSharedStore().getPrefIotRemoteEventPrefix()) || StringUtils.contains(AppContext.getInstance().getSharedStore().getPrefIotRemoteEventPrefix(), "ALL"));
                        logger.debug("Remote event - isSendRemoteEvent: " + isSendRemoteEvent);

                        boolean isThermometerEventsEnabled = AppContext.getInstance().getSharedStore().getPrefThermometerEventsEnabled();
                        boolean isThermometerEvent = isThermometerEventsEnabled && StringUtils.isNotEmpty(AppContext.getInstance().getSharedStore().getPrefThermometerEventsPrefix()) &&
                                (StringUtils.startsWith(keyboardInput, AppContext.getInstance().getSharedStore().getPrefThermometerEventsPrefix()));
                        logger.debug("Thermometer event - isThermometerEvent: " + isThermometerEvent);

                        if (isSendRemoteEvent) {
                            eventsHandler.getValue().onRemoteEvent(Arrays.asList(keyboardInput));
                        } else if (isThermometerEvent) {
                            ThermometerEventsHandler.getInstance().onThermometerEvent(Arrays.asList(keyboardInput));
                        }
                        else {
                            eventsHandler.getValue().onEvent(Arrays.asList(RFID_PREFIX + keyboardInput));
                        }
                        keyboardInput = null;
                    }
                }
                else {
                    // A null buffer after a dispatch restarts from an empty string, so the first
                    // label begins a new code.
                    keyboardInput = (keyboardInput == null ? "" : keyboardInput) + event.getDisplayLabel();
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent receives only touches no view consumed; with the RFID reader
        // enabled each release reaching it becomes a "MOUSE:UP" event.
        if (AppContext.getInstance().getSharedStore().isUseRfIdReader()) {
            if (1 == event.getAction()) {
                eventsHandler.getValue().onEvent(Arrays.asList(MOUSE_PREFIX + "UP"));
                logger.info("mouse input: up");
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Pixel format and window setup are reapplied once the window is attached.
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setupWindow();
        super.onAttachedToWindow();
    }

    int emulatorTestWidth = 720;
    boolean isEmulator = false;
    boolean isFullScreen = true;

    /**
     * Default until onCreateInternal computes it from the display density.
     */
    int pixelPerCm = 65;

    int swipeToClickThreshold = 1000;
    /**
     * Minimum swipe length in pixels, used squared in the move check.
     */
    int swipeLengthThreshold = 20;

    /**
     * Null between destroyScreen and createScreen; restart paths call createScreen before using
     * it.
     */
    private volatile ScreenPlayerPresenter playerPresenter;
    private ScreenPlayerModel screenPlayerModel;

    private void runRestartGuard() {
        // Stops any previous guard first, so at most one scheduled restarter exists.
        stopRestartGuard();
        IAppContext appContext = AppContext.getInstance();

        if (appContext.getSharedStore().isRestartScheduleEnabled()) {
            guardRestarter = new ViewerActivityGuardRestarter(playerPresenter, this);
            guardRestarter.start();
        } else {
            getAppContext().getLogger().info(this, "restart schedule is disabled");
        }

        // Also setup restart monitoring if keep alive is on
        if (getAppContext().getSharedStore().isRestartKeepAlive() && screenView != null) {
            screenAliveMonitor.start(screenView);
        }
    }

    private void stopRestartGuard() {
        // Called unconditionally, so screenAliveMonitor must have been created in onCreateInternal
        // before any destroyScreen.
        screenAliveMonitor.stop();
        if (guardRestarter != null) {
            getAppContext().getLogger().info(this, "removing restart schedule");
            guardRestarter.cancel();
            guardRestarter = null;
        }
    }

    @Override
    public void onStart() {
        logger.info("ViewerActivity onStart");
        super.onStart();

        // In async mode onStartInternal is queued behind the posted creation, so it finds the
        // screen already built.
        if (asyncStart) {
            // run after the asynchronous part of onCreate
            asyncStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    onStartInternal();
                }
            });
        } else {
            onStartInternal();
        }

        isTerminated = false;
        logger.debug(getId() + " finished onStart (though the async part may be still running)");
    }

    public void onStartInternal()
    {
        logger.debug(getId() + " onStartInternal");
        restoreMonitorCancel();
        // onStop leaves the presenter null, so a restart after a stop rebuilds the screen here.
        if (playerPresenter == null) {
            createScreen();
        }

        if (isLogDebug) {
            if (playerPresenter != null) {
                IAppContext appContext = getAppContext();
                logger.debug(getId() + " onStart " + appContext.getScreenPlaylistUrl(screenPlayerModel.getKey()) + " autoStart=" + appContext.getSharedStore().isAutoStart() + " updateInterval=" + appContext.getScreenUpdateInterval());
            } else {
                logger.error(getId() + ": no screen created");
            }
        }

        isStarted = true;
        setupWindow();

        // start() is skipped when the presenter is already running.
        if(playerPresenter != null && ! playerPresenter.isStarted()) {
            if (isLogDebug) { logger.debug(getId() + " starting presenter"); }
            playerPresenter.start();
        }

        logger.debug(getId() + " finished onStartInternal");
    }

    /**
     * The framework callback delegates with manual=false, and the overload calls super.onStop
     * itself on every path.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onStop() {
        onStop(false);
    }

    public void onStop(boolean manual) {
        logger.info("ViewerActivity onStop");
        // Already terminated, for example stopped by a newer instance, so only the framework's
        // super.onStop still runs.
        if (isTerminated) {
            logger.debug(getId() + " is already terminated: exiting onStop");
            if (!manual) {
                super.onStop();
            }
            return;
        }

        IAppContext appContext = getAppContext();
        appContext.getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);

        if (isLogDebug) {
            logger.debug(getId() + " onStop");
        }

        // With keep-screen-on set and the screen off, only the view is destroyed and the model
        // kept; this path neither starts the restore monitor nor marks the instance terminated, so
        // onDestroy later still tears everything down.
        if (!manual && appContext.getSharedStore().keepScreenOn()) {
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            if (!pm.isScreenOn()) {
                if (isLogDebug) { logger.debug("screen is off and keep screen on is set, skipping stop"); }

                // Keep the model, only destroy the screen
                destroyScreen(false);

                isStarted = false;
                if (!manual) {
                    super.onStop();
                }

                return;
            }
        }

        destroyScreen(true);
        if (!manual) {
            super.onStop();
        }

        isStarted = false;
        restoreMonitorStart();
        if (isLogDebug) {
            logger.debug(getId() + " finished onStop");
        }

        // Once set, onDestroy skips destroyScreen and another onStop only calls super; onStart
        // clears it again.
        isTerminated = true;
    }

    @Override
    public void onResume() {
        if (isLogDebug) {
            logger.debug(getId() + " onResume");
        }

        super.onResume();

        // asyncStart is cleared here, so only the first resume after an async create is queued
        // behind the posted creation and start; later resumes dispatch directly.
        if (asyncStart) {
            asyncStart = false;
            asyncStartHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchOnResume();
                }
            });
        } else {
            dispatchOnResume();
        }

        if (isLogDebug) {
            logger.debug(getId() + " finished onResume (though the async part may be still running)");
        }
    }

    @Override
    public void onPause() {
        if (isLogDebug && isLogDebug) {
            logger.debug(getId() + " onPause");
            logger.trace(Log.getStackTraceString(new Exception("onPause stack trace")));
        }
        // Listeners are paused before the framework's pause runs.
        dispatchOnPause();
        super.onPause();
        if (isLogDebug) {
            logger.debug(getId() + " finished onPause");
        }
    }

    @Override
    public void onDestroy() {
        // Only the current viewer stops device screen play and closes serial connections, so an
        // old instance destroyed after replacement leaves the new one's devices alone.
        if (lastViewer == this && deviceService.getValue() != null) {
            deviceService.getValue().stopScreenPlay();
        }
        if (isLogDebug) {
            logger.debug(getId() + " onDestroy");
        }

        // An instance not terminated by onStop, such as one kept alive by the keep-screen-on path,
        // is torn down fully here.
        if (!isTerminated) {
            getAppContext().getPlayerStatus().setPlayState(PlayerStatus.PlayState.stopped);
            destroyScreen(true);
        } else if (isLogDebug) {
            logger.debug(getId() + " is already terminated: onDestroy won't destroy screen");
        }
        super.onDestroy();
        if (isLogDebug) {
            logger.debug(getId() + " finished onDestroy");
        }

        isTerminated = true;
        if (lastViewer == this) {
            SerialEventsManager serialEventsManager = SerialEventsManager.getInstance(this);
            serialEventsManager.closeConnections();
        }
    }


    Point lastDisplaySize = new Point(0, 0);

    @Override
    public int getRequestedOrientation() {
        // Maps the stored preference to ActivityInfo constants, ignoring any value set on the
        // activity; any unmatched value falls back to SENSOR.
        AndroidDeviceOrientation value = AndroidAppContext.getInstance().getSharedStore().getRequestedOrientation();
        switch (value) {
            case SENSOR:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            case LANDSCAPE:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            case REVERSE_LANDSCAPE:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            case PORTRAIT:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case REVERSE_PORTRAIT:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    /**
     * Other devices return false without reading Remote Config; on the stick the remote boolean
     * decides.
     */
    private boolean isAmazonDsStickFixEnabled() {
        if (!AndroidDeviceUtilsKt.isAmazonDsStick()) {
            return false;
        }
        return FirebaseRemoteConfig.getInstance().getBoolean(RC_AMAZONDSSTICK_FIX_ENABLED);
    }

    private void sendAnalyticsEvent(EventType eventType, String customEventName) {
        // Resolves the analytics manager through the application's Hilt entry point and sends a
        // custom event named by customEventName with the NS_NONE value.
        EntryPointAccessors.fromApplication(this.getApplicationContext(), AnalyticsEntryPoint.class)
                .analyticsManager()
                .sendCustomEvent(eventType,
                        EventParamValue.NS_NONE.name(),
                        Collections.singletonMap(EventParamKey.NS_CUSTOM_EVENT_NAME.name(), customEventName));
    }

    /**
     * Does nothing once the screen is gone. With the rotated-view preference set, the view is
     * rotated by the angle for the requested orientation; at 90 or 270 degrees the presenter gets
     * swapped dimensions, so a 1920 x 1080 display gives the presenter 1080 x 1920.
     */
    private final Runnable rotationRunnable = () -> {
        if (screenView == null || playerPresenter == null) {
            return;
        }
        SharedStore sp = getAppContext().getSharedStore();
        if (sp.isPlayerViewRotated()) {
            AndroidDeviceOrientation reqOrientation = sp.getRequestedOrientation();
            float viewRotationId = AndroidDeviceOrientation.getViewRotation(reqOrientation);
            new ViewResizer().rotateAndResizeView(screenView, viewRotationId);
            if (viewRotationId == 90.0f || viewRotationId == 270.0f) {
                ScreenPlayerPresenter screenPlayerPresenter = playerPresenter;
                screenPlayerPresenter.setSize(lastDisplaySize.y, lastDisplaySize.x);
            }
        }
    };

    private void setupWindowDelayed() {
        if (isLogDebug) { logger.debug("setupWindowDelayed"); }
        // Keeps the current window attributes and replaces any pending setup run with one
        // AUTOHIDE_DELAY later.
        lastAttributes = getWindow().getAttributes();
        getWindow().getDecorView().removeCallbacks(setupWindowHandler);
        getWindow().getDecorView().postDelayed(setupWindowHandler, AUTOHIDE_DELAY);
    }

    Runnable setupWindowHandler = new Runnable() {
        @Override
        public void run() {
            if (isStarted) {
                // Setup only if the view was not touched during the last autohide period
                long diff = SystemClock.elapsedRealtime() - lastTouchTime;
                // Retries until 3000 ms have passed without a touch; a touch at t=0 with the check
                // at t=2500 gives diff 2500, so it retries at 5500 and then applies setup.
                if (diff > AUTOHIDE_DELAY) {
                    setupWindow();
                } else {
                    setupWindowDelayed();
                }
            }
        }
    };

    @Override
    public void suspendAppBarHide() {
        // Cancels any pending hide and blocks the layout listener from scheduling another until
        // resumeAppBarHide.
        getWindow().getDecorView().removeCallbacks(setupWindowHandler);
        suppressAppBarHide = true;
    }
    @Override
    public void resumeAppBarHide() {
        suppressAppBarHide = false;
        // Bars are re-hidden at once instead of after a delay.
        setupWindow();
    }

    /**
     * Stops a nested call from re-entering while attributes and flags are being applied.
     */
    private boolean inSetupWindow = false;
    WindowManager.LayoutParams lastAttributes;

    private void setupWindow()
    {
        if (!inSetupWindow) {
            inSetupWindow = true;

            Window window = getWindow();

            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Full brightness and full dimming behind the window, both as fractions of 1.0.
            attrs.screenBrightness = 1.0f;
            attrs.dimAmount = 1.0f;
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

            window.setAttributes(attrs);
            window.setFormat(PixelFormat.RGBA_8888);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (isFullScreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                // Checked once per instance on the first full-screen setup: NO_LIMITS is added
                // only when the real display is under 10000 px on both axes.
                if (!limitsChecked) {
                    limitsChecked = true;

                    Point sz = getDisplaySize();
                    if (sz.x < 10000 && sz.y < 10000) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    }
                }
                window.addFlags(SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }

            setupView();

            inSetupWindow = false;
        }
    }

    private boolean limitsChecked = false;

    private Point getDisplaySize() {
        Point sz = new Point();
        // getRealSize reports the full physical size, including areas used by system bars.
        getWindow().getWindowManager().getDefaultDisplay().getRealSize(sz);
        return sz;
    }

    private void setupView()
    {
        ViewGroup view = (ViewGroup)getWindow().getDecorView();

        // Low profile always applies; full screen adds immersive sticky, hidden navigation and the
        // fullscreen flag.
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        if (isFullScreen) {
            flags |= getSystemUiFlagImmersiveSticky() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                  View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        view.setSystemUiVisibility(flags);
        view.setClipChildren(false);
    }

    private int getSystemUiFlagImmersiveSticky() {
        return SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    RtDebugRenderer rtDebugRenderer;
    SurfaceRenderView rtDebugView;

    private ViewerActivityGuardMonitorService.IViewMonitor screenAliveMonitor;

    private void restoreMonitorCancel() {
        // Cancelled only when start-on-inactivity is enabled, while restoreMonitorStart in onStop
        // runs unconditionally.
        if (getSharedStore().isStartOnInactivity()) {
            getAppContext().getApplicationServices().getViewerRestore().restoreMonitorCancel(this);
        }
    }

    private void restoreMonitorStart() {
        getAppContext().getApplicationServices().getViewerRestore().restoreMonitorStart(getApplicationContext());
    }

    public SharedStore getSharedStore() {
        return AppContext.getInstance().getSharedStore();
    }

    public static boolean isFastRestart(Intent intent) {
        // Calling equals on the constant makes an intent with no action return false.
        return ACTION_FAST_RESTART.equals(intent.getAction());
    }

    public static void setFastRestart(Intent intent) {
        intent.setAction(ACTION_FAST_RESTART);
    }

    public IAndroidAppContext getAppContext() {
        return AndroidAppContext.getInstance();
    }

    public ScreenPlayerPresenter getCurrentPlayerPresenter() {
        return playerPresenter;
    }

    public String getId() {
        // Simple class name plus identity hash, which tells instances apart in the logs.
        return getClass().getSimpleName() + "#" + System.identityHashCode(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one before the full rebuild, so createScreen sees its
        // fast-restart action.
        setIntent(intent);
        recreateScreen();
    }

    private void recreateScreen() {
        logger.info("recreateScreen");
        // Unlike restartActivityScreen, this also terminates and rebuilds the model and screen
        // services.
        destroyScreen(true);
        createScreen();
        playerPresenter.start();
    }

    @Override
    public void onBackPressed() {
        // At the task root, back opens EntryActivity in a fresh cleared task with auto-start
        // suppressed and finishes this activity; elsewhere it behaves as default.
        if (isTaskRoot()) {
            Intent intent = new Intent(ViewerActivity.this, EntryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            AppContext.logger().info(this,"ViewerActivity suppressing entry auto-start from onBackPressed at task root");
            getSharedStore().setEntryAutoStartSuppressed(true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
