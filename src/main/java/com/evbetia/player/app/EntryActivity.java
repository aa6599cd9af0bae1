/*
 * Runs the player's start screen. The user types or picks a screen key, sets boot auto-start, and
 * may edit a content parameters key; then ViewerActivity is launched with that key. onCreate wires
 * the views and applies preference overrides from the intent, a local config file and launcher
 * extras. It then decides whether to start playback at once, from a fast restart request or the
 * auto-start preference. onResume refreshes parameter visibility, login state and the key fields,
 * runs permission checks and starts a ten-minute idle heartbeat log, which onPause, onDestroy and
 * startPlay stop. Logged-in users pick screens from a popup that fills itself when the content
 * service answers screenListListener.
 */
package com.evbetia.player.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.data.models.LocalConfig;
import com.evbetia.player.app.event.twt.TWTEventsHandler;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.onboarding.OnboardingActivity;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.content.ScreenEntity;
import com.evbetia.player.app.service.content.SelectedScreenService;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.LocalConfigurationManager;
import com.evbetia.player.app.widgets.LoginBox;
import com.evbetia.player.util.ActivityInvoker;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.permissions.AutoStartPermissionHandler;
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers;

import de.akquinet.android.androlog.Log;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class EntryActivity extends Activity {

    private static final String PLAYER_TWT_USERNAME_EXTRA = "PLAYER_TWT_USERNAME_EXTRA";
    private static final String PLAYER_SCREEN_KEY_EXTRA = "PLAYER_SCREEN_KEY_EXTRA";
    /**
     * 600000 ms is ten minutes between two idle heartbeat log entries.
     */
    private static final long ENTRY_IDLE_LOG_INTERVAL_MS = 600000L;

    /**
     * onActivityResult passes every result through this router before super, so results of the
     * permission handler's requests reach it.
     */
    private final ActivityInvoker.ActivityCallbackRouter activityCallbackRouter = new ActivityInvoker.ActivityCallbackRouter(this);
    /**
     * Built during field initialization, before onCreate, so AndroidAppContext.getInstance() must
     * already be usable when the activity object is created.
     */
    private final AutoStartPermissionHandler autoStartPermissionHandler =
            new AutoStartPermissionHandler(this, getAppContext(), activityCallbackRouter);
    /**
     * Bound to the main looper, so the heartbeat runs on the UI thread and can safely read window
     * focus and finishing state.
     */
    private final Handler entryIdleLogHandler = new Handler(Looper.getMainLooper());
    /**
     * Elapsed-realtime mark taken when idle logging starts; 0 means stopped, and
     * logEntryIdleHeartbeat then reports an idle time of zero.
     */
    private long entryIdleLogStartMs = 0L;
    /**
     * Reposts itself after each log, so once started it repeats every ten minutes until
     * stopEntryIdleLogging removes it.
     */
    private final Runnable entryIdleLogRunnable = new Runnable() {
        @Override
        public void run() {
            logEntryIdleHeartbeat();
            entryIdleLogHandler.postDelayed(this, ENTRY_IDLE_LOG_INTERVAL_MS);
        }
    };

    /**
     * Part of the auto-start condition in onCreate and set to false once playback is triggered
     * from there.
     */
    private boolean firstStart = true;
    /**
     * Both services are resolved by Koin lazily, on the first getValue() call.
     */
    private Lazy<IDevicePullingService> deviceService = KoinJavaComponent.inject(IDevicePullingService.class);
    private Lazy<SelectedScreenService> selectedScreenService = KoinJavaComponent.inject(SelectedScreenService.class);

    /**
     * Raised only while uncheckAutoStartDisplayOnly unticks the box, so the checkbox listener does
     * not store false for a change that is display only.
     */
    private boolean skipAutoStartUncheckListener = false;

    /**
     * Holds the raw key that startPlay reads; etScreenKeyLabel shows a readable label instead and
     * anchors the screen popup.
     */
    private EditText etScreenKey;
    private EditText etScreenKeyLabel;
    /**
     * The input pane shows the raw key for editing and the select pane shows the label;
     * startKeyEdit and endKeyEdit switch between them so only one is visible.
     */
    private ViewGroup screenKeyInputPane;
    private ViewGroup screenKeySelectPane;
    private Button btChooseScreen;

    private EditText etParamKey;
    /**
     * Mirrors whether paramKeyBox was shown in onResume; onPause saves etParamKey only when this
     * is true.
     */
    private boolean isParamKeyVisible;

    /**
     * Non-null only while the screen popup is open; showSelectScreenPopup uses it to toggle the
     * popup, and dismissSelectScreenPopup clears it together with selectScreenView.
     */
    private PopupWindow selectScreenPopup;
    private LinearLayout selectScreenView;

    /**
     * Last screen picked or restored with its name; endKeyEdit shows its label instead of the bare
     * key while the typed key still matches it.
     */
    ScreenEntity lastSelectedScreen;

    /**
     * Registered by showSelectScreenPopup right before listScreens. Each callback unregisters
     * itself first, then replaces the popup's loading views with the list or with a red error
     * label.
     */
    IServiceResultListener<List<ScreenEntity>> screenListListener = new IServiceResultListener<List<ScreenEntity>>() {
        @Override
        public void onResult(AbstractHttpService.AsyncRequestToken request, List<ScreenEntity> screens) {
            contentService.getScreenListListeners().removeListener(screenListListener);
            selectScreenView.removeAllViews();

            final ListView listView = new ListView(selectScreenView.getContext());
            ArrayAdapter<ScreenEntity> screenAdapter = new ArrayAdapter<ScreenEntity>(selectScreenView.getContext(), com.evbetia.player.R.layout.white_listviewitem, screens);
            listView.setAdapter(screenAdapter);
            listView.setBackgroundColor(Color.WHITE);
            listView.setCacheColorHint(Color.WHITE);
            listView.setFocusable(true);
            listView.setClickable(true);

            // Finds the screen whose key equals the current raw key so the list opens scrolled to
            // it; a key such as "abc" that is not in the list leaves -1 and the list starts at the
            // top.
            int selKeyIndex = -1;
            String curKey = etScreenKey.getText().toString();

            for (int i = 0; i < screens.size(); ++i) {
                if (curKey.equals(screens.get(i).key)) {
                    selKeyIndex = i;
                    break;
                }
            }

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setSelected(true);
            if (selKeyIndex >= 0) {
                listView.setSelection(selKeyIndex);
            }

            // Picking an entry saves it as the selected screen, fills both key fields and closes
            // the popup.
            listView.setOnItemClickListener(((parent, view, position, id) -> {
                if (position >= 0) {
                    setSelectedScreen(screens.get(position));
                    dismissSelectScreenPopup();
                }
            }));

            selectScreenView.addView(listView);
        }

        @Override
        public void onError(AbstractHttpService.AsyncRequestToken request, Exception ex, String errorMessage) {
            // The error is logged only at debug level; the user sees errorMessage in the popup
            // instead.
            ILogger logger = getAppContext().getLogger();
            if (logger.isDebug(this))
                logger.debug(this, errorMessage, ex);

            contentService.getScreenListListeners().removeListener(screenListListener);
            selectScreenView.removeAllViews();

            TextView errorLabel = new TextView(selectScreenView.getContext());
            errorLabel.setGravity(Gravity.CENTER);
            errorLabel.setText(errorMessage);
            errorLabel.setTextSize(13);
            errorLabel.setTextColor(Color.RED);
            selectScreenView.addView(errorLabel);
        }
    };

    private LoginBox loginBox;
    UserService userService;
    /**
     * Added to the user service's logged-in and logged-out listeners so the choose-screen button
     * follows login state.
     */
    Runnable onLoginChanged = this::setupUser;
    /**
     * Built at the end of onCreate and run on each onResume; the verifier's UI switch calls
     * uncheckAutoStartDisplayOnly to untick the box without changing the stored preference.
     */
    Runnable verifyPermissions;
    /**
     * Replaced in initLogin whenever the user service instance changes; it stays null until the
     * first onResume, so the popup and replaceEditScreenKeyLabel depend on onResume having run.
     */
    AppContentService contentService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate: cancels the pending start alarm, stops the guard monitor and
        // applies preference overrides from the launching intent.
        App.cancelStartAlarm();
        IAndroidAppContext appContext = getAppContext();

        appContext.getApplicationServices().getGuardMonitor()
                .guardMonitorStop(getApplicationContext());

        // No layout is set yet, so a startAtBoot override here finds no checkbox and only changes
        // the stored value, which setupAutostartCheckBox reads later.
        overridePreferences(getIntent());

        AppContext.logger().info(this, "onCreate action=" + getIntent().getAction());

        super.onCreate(savedInstanceState);

        setContentView(com.evbetia.player.R.layout.activity_entry);

        // The checkbox starts from the stored auto-start preference; its listener asks for
        // permission when ticked.
        CheckBox autoStart = setupAutostartCheckBox();

        View autoStartFrame = findViewById(com.evbetia.player.R.id.cbAutoStartFrame);
        autoStartFrame.setClickable(true);
        // A touch anywhere on the frame flips the checkbox on ACTION_DOWN, which fires the
        // checkbox listener, and consumes the event.
        autoStartFrame.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean isChecked = !autoStart.isChecked();
                autoStart.setChecked(isChecked);
                v.performClick();
                return true;
            }
            return v.performClick();
        });

        CheckBox forceNotifications = (CheckBox) findViewById(com.evbetia.player.R.id.cbForceNotifications);
        boolean isForceNotifications = getSharedStore().isForceNotifications();
        forceNotifications.setChecked(isForceNotifications);
        // The forced-notifications flag is stored immediately on every change.
        forceNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> getSharedStore().setForceNotifications(isChecked));

        View forceNotificationsFrame = findViewById(com.evbetia.player.R.id.cbForceNotificationsFrame);
        forceNotificationsFrame.setClickable(true);
        forceNotificationsFrame.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                boolean isChecked = !forceNotifications.isChecked();
                forceNotifications.setChecked(isChecked);
                v.performClick();
                return true;
            }
            return v.performClick();
        });
        // INVISIBLE hides the toggle but keeps its layout space, unless the environment config is
        // debug.
        if (!appContext.getEnvConf().isDebug())
            forceNotificationsFrame.setVisibility(View.INVISIBLE);

        displayAppVersion();

        loginBox = (LoginBox) findViewById(com.evbetia.player.R.id.loginBox);

        screenKeyInputPane = (ViewGroup) findViewById(com.evbetia.player.R.id.screenKeyInputPane);
        screenKeySelectPane = (ViewGroup) findViewById(com.evbetia.player.R.id.screenKeySelectPane);

        etScreenKey = (EditText) findViewById(com.evbetia.player.R.id.etScreenKey);
        // Only the no-suggestions flag is set, so the keyboard offers no word predictions for
        // keys.
        etScreenKey.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        etScreenKeyLabel = (EditText) findViewById(com.evbetia.player.R.id.etScreenKeyLabel);
        etScreenKeyLabel.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        btChooseScreen = (Button) findViewById(com.evbetia.player.R.id.btChooseScreen);
        Button btEditReturn = (Button) findViewById(com.evbetia.player.R.id.btEditReturn);

        Button btEditKey = (Button) findViewById(com.evbetia.player.R.id.btEditKey);
        btEditKey.setOnClickListener(v -> {
            startKeyEdit();
        });

        btEditReturn.setOnClickListener(v -> endKeyEdit());

        btChooseScreen.setOnClickListener(v -> showSelectScreenPopup());

        // The stored key is shown first; checkLocalConfig and checkExtraFromLauncher later in
        // onCreate may overwrite it, and onResume rewrites both fields from the store.
        final String screenKey = getSharedStore().getScreenKey();
        AppContext.logger().info(this,"entry initial screen key=" + screenKey);
        etScreenKey.setText(screenKey);

        // Any editor action, whatever its id, ends raw key editing and shows the label pane again.
        etScreenKey.setOnEditorActionListener((v, actionId, event) -> {
            endKeyEdit();
            return true;
        });

        // Gaining focus also opens the soft keyboard so the key can be typed at once.
        etScreenKey.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {

                etScreenKey.requestFocus();
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(etScreenKey, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // Long press always opens raw key editing, while a plain click or a select key goes
        // through replaceEditScreenKeyLabel, which opens the screen picker for logged-in users.
        etScreenKeyLabel.setLongClickable(true);
        etScreenKeyLabel.setOnLongClickListener((v) -> {
            startKeyEdit();
            return true;
        });


        etScreenKeyLabel.setOnClickListener(v -> {
            replaceEditScreenKeyLabel();
        });

        // Only ACTION_UP of enter-like keys triggers the action; returning false lets default key
        // handling continue.
        etScreenKeyLabel.setOnKeyListener((v, keyCode, event) -> {

            Set<Integer> selectButtons = CollectionsUtil.immutableSet(
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_BUTTON_SELECT,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER
            );

            if (event.getAction() == KeyEvent.ACTION_UP &&
                    (selectButtons.contains(keyCode)) ) {
                replaceEditScreenKeyLabel();
            }

            return false;
        });


        Button btOk = (Button) findViewById(com.evbetia.player.R.id.btOk);
        // Both the OK button and the logo start playback with the typed key, without a fast
        // restart.
        btOk.setOnClickListener(v -> startPlay(false));

        Button btClear = (Button) findViewById(com.evbetia.player.R.id.btClear);
        btClear.setOnClickListener(v -> {
            ((EditText) findViewById(com.evbetia.player.R.id.etScreenKey)).setText("");
        });

        ImageView logoImage = (ImageView) findViewById(com.evbetia.player.R.id.logoImageView);
        logoImage.setOnClickListener(v -> startPlay(false));

        // The settings activity is started on top of this screen, which stays open.
        View btSettings = findViewById(com.evbetia.player.R.id.btSettings);
        btSettings.setOnClickListener(v -> startSettingsActivity());

        View quickLinkBackButton = findViewById(com.evbetia.player.R.id.quick_link_back_button);
        String defaultScreenKey = appContext.getSharedStore().getDefaultScreenKey();
        boolean isLoggedIn = appContext.getUserService().isLoggedIn();
        // The onboarding link is shown only when the remote config flag is on and the key is
        // empty, or is still the default key with no logged-in user; for example, flag on, key
        // equal to the default and a logged-in user hides it.
        boolean isNewOnboardingEnabled = FirebaseRemoteConfig.getInstance().getBoolean("onboarding_enabled");
        boolean shouldShow = isNewOnboardingEnabled && (screenKey.isEmpty() || (screenKey.equals(defaultScreenKey) && !isLoggedIn));
        quickLinkBackButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
        // startOnboardingActivity finishes this activity after launching onboarding.
        quickLinkBackButton.setOnClickListener(v -> startOnboardingActivity());

        etParamKey = (EditText) findViewById(com.evbetia.player.R.id.etParamKey);

        // The parameters key is saved on any editor action and on focus loss; onPause also saves
        // it while the box is visible.
        etParamKey.setOnEditorActionListener((v, actionId, event) -> {
            getAppContext().getSharedStore().setContentParamsKey(v.getText().toString());
            return true;
        });

        etParamKey.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
                getAppContext().getSharedStore().setContentParamsKey(((EditText) v).getText().toString());
        });

        // Posted to the UI queue so screen services start after onCreate has returned.
        getWindow().getDecorView().post(() -> {
            getAppContext().initScreenServices();
        });

        // A true result forces playback below no matter what the auto-start preference or
        // suppression say; startPlay(true) marks the runtime properties again for the viewer.
        boolean isFastRestart = appContext.getAppRuntimeProperties().clearFastRestart();
        if (AppContext.logger().isDebug(this)) {
            if (isFastRestart) {
                AppContext.logger().debug(this, "EntryActivity fast restart requested by configuration");
            } else {
                AppContext.logger().debug(this, "EntryActivity fast restart requested: false");
            }
        }

        // Example: preference on, firstStart true, suppression set gives no auto-start, but
        // suppression is cleared, so a later creation with the same preference starts playback.
        boolean autoStartPref = getSharedStore().isAutoStart();
        boolean suppressAutoStart = getSharedStore().isEntryAutoStartSuppressed();
        if (suppressAutoStart) {
            // Clear once read, so the suppression applies to this launch only.
            AppContext.logger().info(this, "EntryActivity clearing auto-start suppression before auto-start check (DEV-5711)");
            getSharedStore().setEntryAutoStartSuppressed(false);
        }

        boolean shouldAutoStart = autoStartPref && firstStart && !suppressAutoStart;
        String intentAction = getIntent()!= null ? getIntent().getAction() : null;
        AppContext.logger().info(this, "EntryActivity auto-start check: action=" + intentAction
                + ", fastRestart=" + isFastRestart
                + ", autoStartPref=" + autoStartPref
                + ", suppressAutoStart=" + suppressAutoStart
                + ", firstStart=" + firstStart);

        if (isFastRestart || shouldAutoStart) {
            firstStart = false;
            String trigger = isFastRestart ? "fast restart" : "auto start preference";
            AppContext.logger().info(this, "EntryActivity auto-start triggered via " + trigger);
            startPlay(isFastRestart);
        } else {
            AppContext.logger().info(this, "EntryActivity auto-start skipped");
        }

        // Posted so the default uncaught exception handler is installed after onCreate returns.
        // Reporting and restarting each run in their own try block, so a failure in either still
        // reaches the process kill.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Global unhandled runtime exceptions handler: reports the error,
                // requests a fast restart and kills the process.
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
                        try {
                            Log.wtf(this, "uncaught global exception", ex);
                            System.out.println("killing process due to uncaught exception");
                            AppContext.getInstance().reportUnexpectedError(null, "uncaught global exception", ex);
                        } catch (Throwable ignored) {
                        }
                        try {
                            AppContext.logger().info(EntryActivity.this, "EntryActivity requesting fast restart after uncaught exception");
                            // 2000 is passed as the delay for the next fast start, requested
                            // before the process is killed.
                            App.requestFastStart(getApplicationContext(), 2000);
                        } catch (Throwable t) {
                            AppContext.logger().warn(EntryActivity.this, "EntryActivity failed to request fast restart", t);
                            System.out.println("request restart failed");
                        }
                        int pid = android.os.Process.myPid();
                        android.os.Process.killProcess(pid);
                    }
                });
            }
        });

        // A local config key may replace the stored key, and a launcher key extra may then replace
        // it again and start playback at once.
        checkLocalConfig();
        checkExtraFromLauncher();

        // On Android TV the clear and return buttons are removed entirely.
        hideButtonsIfNoTouchScreen(btClear, btEditReturn);
        verifyPermissions = () -> AppPermissionVerifiers.verifyAll(this, appContext,
                AutoStartPermissionHandler.getVerifier().withUiSwitch(this::uncheckAutoStartDisplayOnly));
    }

    /** Update cb state if autostart is not permitted by the OEM/OS config
     * @param isChecked checkbox state to set
     */
    public void uncheckAutoStartDisplayOnly(boolean isChecked) {
        // Only false has an effect; true leaves the box as it is. The flag brackets setChecked so
        // the listener skips storing the change.
        if (! isChecked) {
            CheckBox autoStart = findViewById(com.evbetia.player.R.id.cbAutoStart);
            skipAutoStartUncheckListener = true;
            autoStart.setChecked(false);
            skipAutoStartUncheckListener = false;
        }
    }

    @NonNull
    private CheckBox setupAutostartCheckBox() {
        CheckBox autoStart = (CheckBox) findViewById(com.evbetia.player.R.id.cbAutoStart);
        autoStart.setChecked(getSharedStore().isAutoStart());
        // A tick is saved only if auto-start is already allowed; otherwise permission is requested
        // and the callback stores and shows the actual grant. setAutoStart with false unticks the
        // box, which re-enters this listener on the unticked branch and stores false again.
        autoStart.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Prompt the user for permission and reflect
            // the grant status in the checkbox.
            if (isChecked) {
                if (autoStartPermissionHandler.canAutoStart()) {
                    setAutoStart(autoStart, true);
                } else {
                    autoStartPermissionHandler.requestAutoStartPermission(() -> {
                        boolean hasPermission = autoStartPermissionHandler.canAutoStart();
                        setAutoStart(autoStart, hasPermission);
                        return null;
                    });
                }
            } else if (!skipAutoStartUncheckListener){
                // A user untick is persisted unless it came from uncheckAutoStartDisplayOnly.
                getSharedStore().setAutoStart(false);
            }
        });
        return autoStart;
    }

    /**
     * Stores the value first, then reflects it in the checkbox, so the box never shows a value
     * other than the stored one.
     */
    private void setAutoStart(CheckBox autoStart, boolean isEnabled) {
        getSharedStore().setAutoStart(isEnabled);
        autoStart.setChecked(isEnabled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityCallbackRouter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void hideButtonsIfNoTouchScreen(View... views) {
        // Only Android TV devices hide the given views; on other devices they stay visible.
        if (AndroidUtil.isAndroidTv(this)) {
            getAppContext().getLogger().debug(this, "Device is Android TV. hiding buttons");
            for (View view: views) {
                view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        IAppContext appContext = getAppContext();

        SharedStore sharedStore = appContext.getSharedStore();
        ViewGroup paramKeyBox = (ViewGroup) findViewById(com.evbetia.player.R.id.paramKeyBox);
        TextView tvParamKey = (TextView) findViewById(com.evbetia.player.R.id.tvParamKey);

        etParamKey.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        isParamKeyVisible = sharedStore.isContentParamsVisible();

        String paramsLabel = sharedStore.getContentParamsName();

        // The box is hidden when visibility is off or the label is blank. With label "Store", the
        // prompt reads "Store:" and the empty hint reads "NO Store".
        if (!isParamKeyVisible || StringUtils.isBlank(paramsLabel)) {
            paramKeyBox.setVisibility(View.GONE);
            isParamKeyVisible = false;
        } else {
            String keyLabel = paramsLabel + ":";
            tvParamKey.setText(keyLabel);
            etParamKey.setText(appContext.getSharedStore().getContentParamsKey());
            etParamKey.setHint("NO " + paramsLabel);

            paramKeyBox.setVisibility(View.VISIBLE);
        }

        super.onResume();

        getAppContext().getLogger().trace(this, "onResume");

        // initLogin sets userService and contentService, which setupUser, the popup and
        // replaceEditScreenKeyLabel need; setScreenKeyFieldsValues then restores the key and its
        // label from storage.
        initLogin();
        setScreenKeyFieldsValues();
        verifyPermissions.run();
        // Restarted on each resume, so idle time counts from the latest resume.
        startEntryIdleLogging();
    }

    @Override
    public void onPause() {
        // Saves the typed parameters key only if the box was shown, so a hidden box never
        // overwrites the stored value.
        if (isParamKeyVisible)
            getAppContext().getSharedStore().setContentParamsKey(etParamKey.getText().toString());

        stopEntryIdleLogging();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        stopEntryIdleLogging();
        // Unregisters onLoginChanged so the user service no longer calls back into this destroyed
        // activity.
        removeLoginListeners();
        super.onDestroy();
    }

    private void removeLoginListeners() {
        if (userService != null) {
            userService.getLoggedInListeners().removeListener(onLoginChanged);
            userService.getLoggedOutListeners().removeListener(onLoginChanged);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        getAppContext().getLogger().trace(this, "onNewIntent " + intent.getAction());
        // The new intent replaces the old one, so checkExtraFromLauncher and the heartbeat read
        // the new extras and action.
        setIntent(intent);

        checkExtraFromLauncher();
        overridePreferences(intent);

        boolean isFastRestart = getAppContext().getAppRuntimeProperties().clearFastRestart();
        if (AppContext.logger().isDebug(this) && isFastRestart) {
            AppContext.logger().debug(this, "EntryActivity onNewIntent: fast restart requested by configuration");
        }

        // Playback starts on a fast restart request or when the intent action is "startPlay";
        // other intents only apply extras and overrides.
        if (isFastRestart || "startPlay".equals(intent.getAction())) {
            startPlay(isFastRestart);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    private void replaceEditScreenKeyLabel() {

        // If the raw input pane is already shown, focus is only moved back to it; otherwise a
        // logged-out user gets the raw editor and a logged-in user gets the screen popup toggle.
        if (screenKeyInputPane.getVisibility() == View.VISIBLE) {
            etScreenKey.post(() -> etScreenKey.requestFocus());

        } else  {

            if (!userService.isLoggedIn()) {
                screenKeySelectPane.setVisibility(View.GONE);
                screenKeyInputPane.setVisibility(View.VISIBLE);

                etScreenKey.selectAll();
                etScreenKey.requestFocus();
                // Focus is requested again after the pane becomes visible, because the first
                // request may happen before the view can take focus.
                etScreenKey.post(() -> etScreenKey.requestFocus());
            } else {
                showSelectScreenPopup();
            }
        }
    }

    private void displayAppVersion() {
        try {
            String packageName = getPackageName();
            PackageInfo manager = getPackageManager().getPackageInfo(packageName, 0);
            TextView versionTextView = (TextView) findViewById(com.evbetia.player.R.id.version);
            String versionText = " " + manager.versionName;

            // Example: package "com.foo.player" with version "1.2" becomes " 1.2 dev (foo)" in
            // debug builds or when the package name contains "signagetest".
            if (getSharedStore().isDebug() || packageName.contains("signagetest")) {
                String playerName = packageName
                                    .replace("com.", "")
                                    .replace(".android.player", "")
                                    .replace(".player", "");
                versionText += " dev (" + playerName + ")";
            }

            versionTextView.setText(getString(com.evbetia.player.R.string.versionLabel, versionText));
        } catch (Exception e) {
            // Any failure, such as missing package info or view, is only logged at debug level and
            // leaves the version text unchanged.
            AppContext.logger().debug(this, "can't extract package info");
        }
    }

    private void dismissSelectScreenPopup() {
        if (selectScreenPopup != null) {
            // The listener is removed before the view is nulled, so a late list result cannot
            // write into a discarded popup.
            contentService.getScreenListListeners().removeListener(screenListListener);
            selectScreenPopup.dismiss();
            selectScreenPopup = null;
            selectScreenView = null;
        }
    }

    private void showSelectScreenPopup() {
        // A second call while the popup is open closes it, which makes the choose button a toggle.
        if (selectScreenPopup != null) {
            dismissSelectScreenPopup();
            return;
        }

        // Opens only while the label pane is visible; during raw key editing nothing happens.
        if (screenKeySelectPane.getVisibility() == View.VISIBLE) {
            Context ctx = screenKeySelectPane.getContext();

            selectScreenView = new LinearLayout(ctx);
            selectScreenView.setOrientation(LinearLayout.VERTICAL);

            ProgressBar progressBar = new ProgressBar(ctx);
            progressBar.setLayoutParams(new LinearLayout.LayoutParams(32, 32));
            selectScreenView.addView(progressBar);

            TextView loadingLabel = new TextView(ctx);
            loadingLabel.setGravity(Gravity.CENTER);
            String loadingLblText = "Loading screen list...";
            loadingLabel.setText(loadingLblText);
            loadingLabel.setTextColor(Color.BLACK);
            selectScreenView.addView(loadingLabel);

            selectScreenView.setBackgroundColor(Color.WHITE);
            selectScreenView.setGravity(Gravity.CENTER);
            selectScreenView.setPadding(0, 20, 0, 20);
            selectScreenView.requestFocus();

            // Created with width 0 and then sized to the label's current width, so it drops down
            // aligned under the label.
            selectScreenPopup = new PopupWindow(selectScreenView, 0, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            selectScreenPopup.setWidth(etScreenKeyLabel.getWidth());
            selectScreenPopup.setOutsideTouchable(true);
            selectScreenPopup.setTouchable(true);
            selectScreenPopup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.WHITE));

            // A press outside the popup content's bounds dismisses it and consumes the touch; all
            // other touches pass through.
            View.OnTouchListener touchInterceptor = (v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getX() < 0 || event.getX() > selectScreenView.getWidth() || event.getY() < 0 || event.getY() > selectScreenView.getHeight()) {
                        dismissSelectScreenPopup();
                        return true;
                    }
                }
                return false;
            };
            selectScreenPopup.setTouchInterceptor(touchInterceptor);

            // The listener is attached before listScreens is called, so the result cannot arrive
            // without a listener in place.
            contentService.getScreenListListeners().addListener(screenListListener);

            selectScreenPopup.showAsDropDown(etScreenKeyLabel, 0, -4);

            // If the request throws, the error goes to the same listener, so the popup shows a red
            // message instead of spinning.
            try {
                contentService.listScreens();

            } catch (Exception ex) {
                getAppContext().getLogger().error(this, "Error " + ex.getMessage(), ex);
                screenListListener.onError(null, ex, "Error " + ex.getMessage());
            }
        }
    }

    private void setSelectedScreen(ScreenEntity screen) {
        // A null screen is ignored, leaving the saved selection and both fields unchanged.
        if (screen == null) {
            return;
        }

        lastSelectedScreen = screen;
        selectedScreenService.getValue().saveSelectedScreen(screen);
        etScreenKey.setText(screen.key);
        etScreenKeyLabel.setText(screen.getLabel());
    }

    private void startKeyEdit() {
        screenKeySelectPane.setVisibility(View.GONE);
        screenKeyInputPane.setVisibility(View.VISIBLE);
        etScreenKey.selectAll();
        etScreenKey.requestFocus();
    }

    private void endKeyEdit() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before switching back to the label pane.
        inputManager.hideSoftInputFromWindow(etScreenKey.getWindowToken(), 0);

        screenKeySelectPane.setVisibility(View.VISIBLE);
        screenKeyInputPane.setVisibility(View.GONE);
        etScreenKeyLabel.requestFocus();

        // Compares the trimmed key; if it still matches the last selected screen its name label is
        // kept, otherwise the label is built from the key alone.
        if (lastSelectedScreen != null && etScreenKey.getText().toString().trim().equals(lastSelectedScreen.key))
            etScreenKeyLabel.setText(lastSelectedScreen.getLabel());
        else
            etScreenKeyLabel.setText(ScreenEntity.getKeyLabel(etScreenKey.getText().toString().trim()));
    }

    /**
     * Last applied "player.preferences" string, so an identical value from a redelivered intent is
     * not applied again; an intent without it resets this to null.
     */
    String lastOverrideParameters = null;

    private void overridePreferences(Intent intent) {
        String overrideParams = null;

        if (intent.getExtras() != null) {
            overrideParams = intent.getExtras().getString("player.preferences");
        }

        if (overrideParams == null) {
            getAppContext().getLogger().trace(this, "overridePreferences: no extra params, skip");
            lastOverrideParameters = null;
            return;
        }

        IAppContext appContext = AppContext.getInstance();
        ILogger logger = appContext.getLogger();

        if (lastOverrideParameters != null && lastOverrideParameters.equals(overrideParams)) {
            getAppContext().getLogger().trace(this, "overridePreferences: parameters did not change (got '" + overrideParams + "')");
            return;
        }

        lastOverrideParameters = overrideParams;
        getAppContext().getLogger().trace(this, "overridePreferences: got parameters '" + lastOverrideParameters + "'");

        try {
            // Semicolons become line breaks so Properties can parse one setting per entry;
            // "startAtBoot=true;recordLogsEnabled=false" yields two entries.
            overrideParams = overrideParams.replace(';', '\n');

            Properties props = new Properties();
            props.load(new StringReader(overrideParams));

            // Unknown keys are ignored; any parse or apply exception stops processing and is only
            // logged as a warning.
            for (Map.Entry<Object, Object> propEntry: props.entrySet()) {
                String key = propEntry.getKey().toString();
                String value = propEntry.getValue().toString();
                switch (key) {
                    case "recordLogsEnabled":
                        boolean logEnabled = Boolean.parseBoolean(value);
                        appContext.enableLogRecording(logEnabled, false);
                        break;
                    case "screeenkey":
                        logger.info(this, "overriding preference screen key = " + value);
                        appContext.getSharedStore().setScreenKey(value);
                        break;
                    case "startAtBoot":
                        boolean isStartAtBoot = Boolean.parseBoolean(value);
                        logger.info(this, "overriding preference autostart = " + isStartAtBoot);
                        // The checkbox is updated only if the layout is already set, as in
                        // onNewIntent; in onCreate only the store changes.
                        CheckBox autoStart = (CheckBox) findViewById(com.evbetia.player.R.id.cbAutoStart);
                        appContext.getSharedStore().setAutoStart(isStartAtBoot);
                        if (autoStart != null)
                            autoStart.setChecked(getSharedStore().isAutoStart());
                        break;
                }
            }
        } catch (Exception ex) {
            logger.warn(this, "error parsing override parameters " + ex);
        }
    }

    private void initLogin() {
        IAppContext appContext = getAppContext();

        // Rebinds only when no user service is held or the app context now returns a different
        // instance: it reinitializes the login box, moves the listeners, creates a fresh content
        // service and validates the server.
        if (userService == null || appContext.getUserService() != userService) {

            loginBox.init(appContext);
            removeLoginListeners();

            userService = appContext.getUserService();
            contentService = appContext.createAppContentService();

            userService.validateServer();
            setupUser();

            userService.getLoggedInListeners().addListener(onLoginChanged);
            userService.getLoggedOutListeners().addListener(onLoginChanged);
        }

        // setupUser runs on every call, so the choose button matches the current login state after
        // each resume.
        setupUser();
    }

    private void setScreenKeyFieldsValues() {
        IAppContext appContext = getAppContext();
        String key = appContext.getSharedStore().getScreenKey();

        ScreenEntity savedEntity = selectedScreenService.getValue().getSelectedScreen();
        String lastKey = savedEntity != null ? savedEntity.key : null;
        String lastKeyLabel = null;
        // A saved screen is reused only if its key equals the stored key and is not blank;
        // otherwise it is cleared. Example: stored "k1" and saved "k1" named "Lobby" shows the
        // Lobby label, while saved "k2" is cleared and the label comes from "k1".
        if (StringUtils.equals(key, lastKey) && !StringUtils.isBlank(lastKey)) {
            lastKeyLabel = savedEntity.name;
        } else {
            clearSelectedScreenFields();
        }

        if (StringUtils.isBlank(lastKeyLabel)) {
            lastKeyLabel = ScreenEntity.getKeyLabel(key);
        } else {
            // Rebuilds lastSelectedScreen from the saved key and name so endKeyEdit can keep
            // showing this label.
            lastSelectedScreen = new ScreenEntity();
            lastSelectedScreen.key = lastKey;
            lastSelectedScreen.name = lastKeyLabel;
            lastKeyLabel = lastSelectedScreen.getLabel();
        }

        etScreenKey.setText(key);
        etScreenKeyLabel.setText(lastKeyLabel);
    }

    private void clearSelectedScreenFields() {
        selectedScreenService.getValue().saveSelectedScreen(null);
    }

    private void setupUser() {
        boolean isLoggedIn = userService.isLoggedIn();
        // The choose-screen button exists only for logged-in users; logged-out users type keys.
        btChooseScreen.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
    }

    private void startSettingsActivity() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    private void startOnboardingActivity() {
        Intent intent = new Intent(this, OnboardingActivity.class);
        startActivity(intent);
        finish();
    }

    private void startEntryIdleLogging() {
        // Pending posts are removed first, so repeated resumes never run two heartbeat loops at
        // once.
        entryIdleLogHandler.removeCallbacks(entryIdleLogRunnable);
        entryIdleLogStartMs = SystemClock.elapsedRealtime();
        entryIdleLogHandler.postDelayed(entryIdleLogRunnable, ENTRY_IDLE_LOG_INTERVAL_MS);
    }

    private void stopEntryIdleLogging() {
        entryIdleLogHandler.removeCallbacks(entryIdleLogRunnable);
        entryIdleLogStartMs = 0L;
    }

    private void logEntryIdleHeartbeat() {
        String intentAction = getIntent() != null ? getIntent().getAction() : null;
        // Example: 3725 idle seconds gives 1 hour, 2 minutes and 5 seconds, logged as "01:02:05";
        // Locale.US keeps the digits ASCII.
        long idleSeconds = entryIdleLogStartMs != 0L
                ? (SystemClock.elapsedRealtime() - entryIdleLogStartMs) / 1000L
                : 0L;
        long idleHours = idleSeconds / 3600L;
        long idleMinutes = (idleSeconds % 3600L) / 60L;
        long idleSecs = idleSeconds % 60L;
        String idleTime = String.format(Locale.US, "%02d:%02d:%02d", idleHours, idleMinutes, idleSecs);

        AppContext.logger().info(this, "EntryActivity idle heartbeat: autoStartPref="
                + getSharedStore().isAutoStart()
                + ", suppressAutoStart=" + getSharedStore().isEntryAutoStartSuppressed()
                + ", screenKey=" + getSharedStore().getScreenKey()
                + ", intentAction=" + intentAction
                + ", idleTime=" + idleTime
                + ", hasWindowFocus=" + hasWindowFocus()
                + ", isFinishing=" + isFinishing()
                + ", changingConfig=" + isChangingConfigurations());
    }

    private void startPlay(boolean fastRestart) {
        Editable screenKeyText = etScreenKey.getText();
        // For first, just verify screenKey field is not empty
        if (screenKeyText == null || screenKeyText.toString().isEmpty()) {
            // The check does not trim, so a key made only of spaces still starts playback.
            Toast.makeText(this, "Please enter screen key", Toast.LENGTH_LONG).show();
            return;
        }
        // Then pass screenKey as a String
        startPlay(fastRestart, screenKeyText.toString());
    }

    private void startPlay(boolean fastRestart, @NonNull String screenKey) {
        AppContext.logger().info(this, "startPlay");
        // Idle logging stops because this screen is being left for the viewer.
        stopEntryIdleLogging();
        getSharedStore().setScreenKey(screenKey);
        Intent intent = new Intent(this, ViewerActivity.class);
        // When the start screen should be dismissed, the viewer is started with CLEAR_TOP and this
        // activity finishes.
        if (getSharedStore().isDismissStartScreen()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
        }
        if (fastRestart) {
            if (AppContext.logger().isDebug(this)) {
                AppContext.logger().debug(this, "EntryActivity startPlay: setting fast restart action for viewer");
            }
            // Marks both the viewer intent and the runtime properties, which the next start of
            // this activity reads through clearFastRestart.
            ViewerActivity.setFastRestart(intent);
            getAppContext().getAppRuntimeProperties().setFastRestart();
        }
        // The device service is told that playback starts before the viewer activity is launched.
        deviceService.getValue().startScreenPlay();
        startActivity(intent);
    }

    private SharedStore getSharedStore() {
        return getAppContext().getSharedStore();
    }

    private IAndroidAppContext getAppContext() {
        return AndroidAppContext.getInstance();
    }

    private void checkLocalConfig() {
        // The local config's screen key always replaces the stored key, but parameters key and
        // name only fill values that are still empty.
        LocalConfig localConfig = LocalConfigurationManager.checkAndGetLocalConfigWithCustomPath();
        if (localConfig != null) {
            boolean isScreenkeyProvided = !TextUtils.isEmpty(localConfig.getScreenKey());
            if (isScreenkeyProvided) {
                etScreenKey.setText(localConfig.getScreenKey());
                getSharedStore().setScreenKey(localConfig.getScreenKey());
            }
            if (!TextUtils.isEmpty(localConfig.getParametersKey()) && TextUtils.isEmpty(getSharedStore().getContentParamsKey())) {
                getSharedStore().setContentParamsKey(localConfig.getParametersKey());
            }
            if (!TextUtils.isEmpty(localConfig.getParametersName()) && TextUtils.isEmpty(getSharedStore().getContentParamsName())) {
                getSharedStore().setContentParamsName(localConfig.getParametersName());
            }
        }
    }

    /**
     * Check EntryActivity extras from the Home screen launcher
     */
    private void checkExtraFromLauncher() {
        // Check screen key and open play
        if (getIntent() != null) {
            // A non-empty key extra is stored and starts playback at once with that key, bypassing
            // the empty-field check of the no-key overload.
            if (!TextUtils.isEmpty(getIntent().getStringExtra(PLAYER_SCREEN_KEY_EXTRA))) {
                final String screenKeyExtra = getIntent().getStringExtra(PLAYER_SCREEN_KEY_EXTRA);
                if(etScreenKey != null) {
                    etScreenKey.setText(screenKeyExtra);
                }
                getSharedStore().setScreenKey(screenKeyExtra);
                startPlay(false, screenKeyExtra);
            }

            // Check username getter
            if (!TextUtils.isEmpty((getIntent().getStringExtra(PLAYER_TWT_USERNAME_EXTRA)))) {
                // A non-empty username extra is handed to TWTEventsHandler; it does not affect
                // playback.
                TWTEventsHandler.getInstance().setTWTUserName(getIntent().getStringExtra(PLAYER_TWT_USERNAME_EXTRA));
            }
        }
    }
}
