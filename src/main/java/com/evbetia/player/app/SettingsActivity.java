/*
 * Android settings screen for the player that binds the preference XML to the app's
 * shared-preferences file and keeps titles, stored values and running services in step with user
 * edits. onCreate loads the XML, prunes entries for non-debug builds and missing state, and
 * attaches per-preference listeners that mostly mirror values into AndroidPropertyStore and
 * restart the web server, screen services, play clock or managed console. Titles show current
 * values: initSummary walks the tree 50 ms after creation, caching each original title in
 * preferenceTitles, and onSharedPreferenceChanged re-renders a single preference 50 ms after each
 * change. Camera vendor sections are detached from and re-attached to cameraGroupRef as
 * useExternalCamera and cameraVendor change. Camera start and stop run on cameraOpsExecutor and
 * post results back to the UI thread.
 */
package com.evbetia.player.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.event.camera.sony.ICameraServerController;
import com.evbetia.player.app.event.camera.sony.ISonyCameraManager;
import com.evbetia.player.app.log.MessageDisplay;
import com.evbetia.player.app.presentation.ui.SettingsExtraValueActivity;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient;
import com.evbetia.player.app.services.webserver.WebServerParams;
import com.evbetia.player.app.settings.api.CustomApiSettingsActivity;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.upgrade.IUpgradeHelper;
import com.evbetia.player.app.upgrade.UpgradeChecker;
import com.evbetia.player.app.widgets.CacheLocationPreference;
import com.evbetia.player.app.widgets.ColorPreference;
import com.evbetia.player.app.widgets.HourSchedulePreference;
import com.evbetia.player.app.widgets.IDialogClosablePreference;
import com.evbetia.player.app.widgets.ILabeledPreference;
import com.evbetia.player.app.widgets.ServerPreference;
import com.evbetia.player.app.widgets.SimpleFileDialog;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextRenderTypeSelector;
import com.evbetia.player.platform.impl.ui.view.rollingtext.RollingTextRendererMode;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.util.ActivityInvoker;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.DebugInfoUtil;
import com.evbetia.player.util.DeviceAdminHelper;
import com.evbetia.player.util.NetworkUtil;
import com.evbetia.player.util.permissions.AutoStartPermissionHandler;
import com.evbetia.player.util.permissions.RestartOnInactivityPermissionHandler;
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.koin.java.KoinJavaComponent;

/**
 * Implements the shared-preferences listener itself so onResume can register this instance and
 * onPause can unregister it. All callbacks run on the main thread except work queued on
 * cameraOpsExecutor and MoveCacheTask.doInBackground.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Resolved when the activity object is constructed, before onCreate, because the permission
     * handlers and the message display in the field initializers below receive it.
     */
    private final IAndroidAppContext appContext = AndroidAppContext.getInstance();

    /**
     * Every onActivityResult is forwarded here. The two permission handlers and the keystore
     * picker start activities through this router so each result reaches the callback registered
     * for its request.
     */
    private final ActivityInvoker.ActivityCallbackRouter activityCallbackRouter = new ActivityInvoker.ActivityCallbackRouter(this);
    private final RestartOnInactivityPermissionHandler restartOnInactivityHandler = new RestartOnInactivityPermissionHandler(this, appContext, activityCallbackRouter);
    private final AutoStartPermissionHandler autoStartPermissionHandler = new AutoStartPermissionHandler(this, appContext, activityCallbackRouter);

    /**
     * Maps a preference key to its title as first seen, before any " (value)" suffix is added.
     * getOriginTitle reads from it so that repeated refreshes build from the plain title and never
     * stack suffixes such as "Port (8080) (8081)".
     */
    private final Map<String, String> preferenceTitles = new HashMap<>();
    /**
     * Message display with error, warn and success channels, used by the upgrade and device-owner
     * handlers.
     */
    private final MessageDisplay<Context> toast = appContext.createMessageDisplay(this, this);
    /**
     * Koin lazy injections: each service is looked up on the first getValue call, so opening the
     * screen does not resolve a service until a listener needs it.
     */
    private final Lazy<IEvbetiaWebServerServiceClient> webServerServiceClient = KoinJavaComponent.inject(IEvbetiaWebServerServiceClient.class);
    private final Lazy<IDevicePullingService> deviceService = KoinJavaComponent.inject(IDevicePullingService.class);
    private final Lazy<ICameraServerController> cameraServerController = KoinJavaComponent.inject(ICameraServerController.class);
    private final Lazy<ISonyCameraManager> sonyCameraManager = KoinJavaComponent.inject(ISonyCameraManager.class);
    /**
     * One worker thread runs camera start and stop calls in submission order, so two quick taps
     * never run at the same time. onDestroy shuts it down with shutdownNow.
     */
    private final ExecutorService cameraOpsExecutor = Executors.newSingleThreadExecutor();

    /**
     * Resolved once in onCreate. The upgrade listeners capture that resolved instance rather than
     * this field.
     */
    private Lazy<IUpgradeHelper> upgradeHelper = KoinJavaComponent.inject(IUpgradeHelper.class);


    /**
     * Builds the screen in a fixed order: the preferences file name and mode must be set before
     * addPreferencesFromResource so the XML binds to that file. Camera section references must be
     * cached before setupSonySectionVisibility detaches any section. verifyPermissions must be
     * assigned here because onResume runs it unconditionally.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(
            Bundle savedInstanceState
    ) {

        super.onCreate(savedInstanceState);

        PreferenceManager prefManager = getPreferenceManager();
        prefManager.setSharedPreferencesName(AndroidAppContext.getSharedPreferencesName(getApplicationContext()));
        // MODE_MULTI_PROCESS makes the framework reload the file when it is opened again, so
        // values written by another process of the app are picked up.
        prefManager.setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

        // Load the preferences from an XML resource
        try {
            // A load failure is logged and flushed at once and shown in a long toast, and setup
            // then continues.
            addPreferencesFromResource(R.xml.settings);
        }catch(Throwable ex){
            AppContext.getInstance().getLogger().error(this, "failed to load settings XML for SettingsActivity", ex);
            AppContext.getInstance().getLogger().forceFlush();
            Toast.makeText(this, "Failed to load settings: "+ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        // The boolean from clearCacheDir chooses between the success and error toast. Returning
        // true marks the click as handled.
        findPreference("clearCache").setOnPreferenceClickListener(preference -> {
            if (AppContext.getInstance().getCacheManager().clearCacheDir()) {
                Toast.makeText(
                        getApplicationContext(),
                        "Cache cleared",
                        Toast.LENGTH_SHORT
                ).show();
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        "Error while clearing cache",
                        Toast.LENGTH_SHORT
                ).show();
            }

            return true;
        });

        // Null-checked because the entry may be absent from the XML. Only the positive button of
        // the confirmation dialog calls restoreSettingsDefaults; cancel dismisses without changes.
        Preference restoreDefaults = findPreference("restoreSettingsDefaults");
        if (restoreDefaults != null) {
            restoreDefaults.setOnPreferenceClickListener(preference -> {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.restore_settings_defaults_confirm_title)
                        .setMessage(R.string.restore_settings_defaults_confirm_message)
                        .setPositiveButton(
                                R.string.restore_settings_defaults_confirm_action,
                                (dialog, which) -> restoreSettingsDefaults()
                        )
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();

                return true;
            });
        }

        // A throwaway WebView is created only to call clearCache(true), which clears the app-wide
        // WebView cache including disk files. Any Throwable, such as a failure to create a
        // WebView, becomes a long error toast.
        findPreference("clearBrowserCache").setOnPreferenceClickListener(preference -> {
            try {
                new WebView(this).clearCache(true);

                Toast.makeText(
                        getApplicationContext(),
                        "Browser cache cleared",
                        Toast.LENGTH_SHORT
                ).show();
            } catch (Throwable e){
                Toast.makeText(
                        getApplicationContext(),
                        "Error while clearing browser cache",
                        Toast.LENGTH_LONG
                ).show();
            }

            return true;
        });

        // The root of the decor view is passed so createDebugInfoZip can wrap the whole window as
        // an IView.
        findPreference("createDebugInfoZip").setOnPreferenceClickListener(preference -> {
            createDebugInfoZip(this, getWindow().getDecorView().getRootView());
            return true;
        });

        // The privacy link resource is parsed as an intent URI. A malformed URI returns false, so
        // the click is not treated as handled.
        findPreference("openPrivacyPage").setOnPreferenceClickListener(preference -> {
            try{
                Intent privacyLinkIntent = Intent.parseUri(getString(R.string.privacyLink), 0);
                startActivity(privacyLinkIntent);
                return true;
            }catch(URISyntaxException e){
                return false;
            }
        });

        Preference upgradeVersionPreference = findPreference("upgradeVersion");
        Preference upgradeVersionCheckAction = findPreference("upgradeVersionCheckAction");

        // Resolving the lazy once here lets all lambdas below share the same helper instance.
        IUpgradeHelper upgradeHelperVal = upgradeHelper.getValue();

        // When auto-update is unsupported, both upgrade entries are disabled and removed from the
        // root screen. The listeners below are still attached to the detached objects.
        if (!upgradeHelperVal.isAutoUpdateSupported(this)){
            upgradeVersionPreference.setEnabled(false);
            getPreferenceScreen().removePreference(upgradeVersionPreference);
            upgradeVersionCheckAction.setEnabled(false);
            getPreferenceScreen().removePreference(upgradeVersionCheckAction);
        }

        // Accepts "off" directly. If updates can be installed, it forces list index 1 and accepts.
        // If background launch is blocked, it starts the auto-start permission flow and returns
        // false; the callback later sets index 1 or 0. Otherwise it shows the unsupported reason
        // and rejects the change, so the stored value stays as it was.
        upgradeVersionPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if ("off".equals(newValue)){
                return true;
            }else if (upgradeHelperVal.canInstallUpdates(this)){
                ((ListPreference)preference).setValueIndex(1);
                return true;
            } else if (!AndroidUtil.canBackgroundLaunch(getApplicationContext())) {
                // The callback runs after the permission flow returns, so it checks
                // canInstallUpdates again against the application context. It returns null to
                // satisfy the callback's return type.
                autoStartPermissionHandler.requestAutoStartPermission(() -> {
                    if (upgradeHelperVal.canInstallUpdates(getApplicationContext())) {
                        ((ListPreference) preference).setValueIndex(1);
                    } else {
                        ((ListPreference) preference).setValueIndex(0);
                        toast.error.show("Can't activate auto-upgrade: "+upgradeHelperVal.getUnsupportedReason(appContext.getContext()));
                    }
                    return null;
                });
            } else {
                toast.error.show("Can't activate auto-upgrade: "+upgradeHelperVal.getUnsupportedReason(appContext.getContext()));
            }
            return false;
        });

        // The entry is disabled and its summary replaced while a check runs, which prevents
        // overlapping checks. The completion callback re-enables it and restores the saved
        // summary.
        upgradeVersionCheckAction.setOnPreferenceClickListener(preference -> {
            upgradeVersionCheckAction.setEnabled(false);
            CharSequence summary = upgradeVersionCheckAction.getSummary();
            upgradeVersionCheckAction.setSummary("Running...");

            new UpgradeChecker(appContext).checkInteractively(() -> {
                upgradeVersionCheckAction.setEnabled(true);
                upgradeVersionCheckAction.setSummary(summary);
            });

            return true;
        });

        // Unchecking is accepted directly. Checking returns false so the switch is not stored yet,
        // and the permission flow runs instead. Its callback posts a UI update 50 ms later whose
        // last setChecked leaves the switch matching canRestartOnInactivity().
        TwoStatePreference startOnInactivityPreference = (TwoStatePreference)findPreference(START_ON_INACTIVITY);
        startOnInactivityPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (Boolean.FALSE.equals(newValue)){
                return true;
            } else {
                restartOnInactivityHandler.requestRestartOnInactivityPermission(
                        () -> {
                            getWindow().getDecorView().postDelayed(() -> runOnUiThread(() -> {
                                startOnInactivityPreference.setChecked(true);
                                startOnInactivityPreference.setChecked(restartOnInactivityHandler.canRestartOnInactivity());
                            }), 50);
                            return null;
                        }
                );
            }
            return false;
        });

        // Returns false so the framework does not store the new location. MoveCacheTask commits
        // "cacheLocation" itself, and only after the cache directory has moved without an
        // exception.
        Preference cacheLocationPreference = findPreference("cacheLocation");
        cacheLocationPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            new MoveCacheTask().execute(newValue.toString());
            return false;
        });

        PreferenceCategory advanced = (PreferenceCategory)findPreference("advanced");

        // hide advanced settings that are only meaningful for 'debug' version
        if(!AppContext.getInstance().getSharedStore().isDebug()) {
            advanced.removePreference(findPreference("webViewDebug"));
            advanced.removePreference(findPreference("disableSignatureVerification"));
            // manageConsoleScreen is detached from advanced together with the other debug-only
            // entries.
            PreferenceScreen manageConsole = (PreferenceScreen)findPreference("manageConsoleScreen");
            advanced.removePreference(manageConsole);
            advanced.removePreference(findPreference("recordLogsEnabled"));
            ((PreferenceCategory)findPreference("logging")).removePreference(findPreference("debug_settings"));
        }

        // hide "Last Configuration" if there was no conf loaded
        PlayerConfiguration conf = new PlayerConfiguration(AppContext.getInstance());
        // A null configuration key means no configuration has been loaded yet. Otherwise the entry
        // is renamed and its summary is read from the environment configuration, falling back to
        // "unknown".
        PlayerConfInfo confInfo = conf.getCurConfInfo();

        PreferenceCategory player = (PreferenceCategory) findPreference("player");
        if(confInfo.getKey()==null){
            player.removePreference(findPreference("conf.label"));
        } else {
            Preference pref = player.findPreference("conf.label");
            pref.setTitle("Last Configuration");
            pref.setSummary(AppContext.getInstance().getEnvConf().getString("conf.label", "unknown"));
        }

        //hide embed mode group
        if (!AppContext.getInstance().getSharedStore().isEmbedModeEnabled()) {
            // The embed mode group stays only when the shared store reports embed mode enabled.
            advanced.removePreference(findPreference("embedModeGroup"));
        }

        // Title initialisation is deferred 50 ms on the decor view. It iterates the top-level
        // entries, and initSummary recurses into categories; nested PreferenceScreens are filled
        // when first clicked.
        getWindow().getDecorView().postDelayed(() -> {
            for(int i=0;i<getPreferenceScreen().getPreferenceCount();i++){
                Preference p = getPreferenceScreen().getPreference(i);
                initSummary(p);
            }
        }, 50);

        //Get Shared Store
        SharedStore sharedStore = AppContext.getInstance().getSharedStore();
        //Get Property Store
        propertyStore = new AndroidPropertyStore(this, AndroidAppContext.getSharedPreferencesName(this));

        // Setup Web Server Prefs
        setWebServerPrefsParameters(propertyStore, sharedStore);
        // Setup Thermometer Prefs
        setThermometerPrefsParameters(propertyStore, sharedStore);

        // From here, each set-up helper fills its fields from SharedStore and attaches listeners
        // that write edits through propertyStore. Most of them return quietly when their
        // preference is absent from the XML.
        setExtraValuePrefParameters();
        //sets the local config dir preference
        setLocalConfigPrefParameters(propertyStore);
        //setup webview preferences
        setWebViewPrefsParameters(propertyStore, sharedStore);
        // Setup device owner preferences
        setDeviceOwnerPrefsParameters();

        // These three helpers mirror one value each into propertyStore under fixed keys such as
        // "useLocalProperties" and "resetNextItemCountdown".
        setUseLocalPropertiesPrefsParameters(propertyStore, sharedStore);

        setResetNextItemCountdownParameters(propertyStore, sharedStore);

        setSerialEventsParameters(propertyStore, sharedStore);

        // findPreference cannot find preferences detached from the tree, so the group and both
        // vendor sections are captured while still attached. The ensure* methods later re-add or
        // remove these same objects.
        setOpenApiIntegrationSettingsActivity();

        // Cache references to camera UI groups and remove them by default; add only when needed
        cameraGroupRef = (PreferenceGroup) findPreference(KEY_CAMERA_GROUP);
        // sonySectionRef holds the KEY_SONY_SECTION category and seemetrixSectionRef the
        // KEY_SEEMETRIX_SECTION category, cast from the XML.
        sonySectionRef = (PreferenceCategory) findPreference(KEY_SONY_SECTION);
        seemetrixSectionRef = (PreferenceCategory) findPreference(KEY_SEEMETRIX_SECTION);

        // Sony camera section: only when useExternalCamera and cameraVendor == Sony with dynamic visibility handling
        setupSonySectionVisibility(propertyStore, sharedStore);
        // The re-evaluation listeners are attached after the initial layout, so they react only to
        // later user edits of useExternalCamera and cameraVendor.
        setupSonyVisibilityReevaluation(propertyStore, sharedStore);

        // Runs every verifier on each resume. The inactivity verifier receives a switch callback
        // that calls uncheckDisplayOnly, so a revoked permission clears the shown switch without
        // rewriting its stored value.
        verifyPermissions = () -> AppPermissionVerifiers.verifyAll(
            this, appContext,
                RestartOnInactivityPermissionHandler.getVerifier().withUiSwitch((boolean isChecked) ->
                        uncheckDisplayOnly(startOnInactivityPreference, isChecked)
                )
        );

        // The summary shows the WebView info reported by the player info object. A click opens the
        // system WebView provider settings where available.
        Preference webViewInfo = findPreference("webViewVersionInfo");
        webViewInfo.setSummary(appContext.getPlayerInfo().getWebViewInfo());
        webViewInfo.setOnPreferenceClickListener(preference -> {
            promptUserToChangeWebViewProvider();
            return true;
        });
    }

    /**
     * Settings.ACTION_WEBVIEW_SETTINGS exists only from API 24 (Android N). On older devices the
     * click only writes a debug log entry.
     */
    private void promptUserToChangeWebViewProvider() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Settings.ACTION_WEBVIEW_SETTINGS);
            this.startActivity(intent);
        } else {
            AppContext.logger().debug(
                    this,
                    "WebView provider settings are only available on Android N and above."
            );
        }
    }

    /**
     * Assigned in onCreate and run by onResume.
     */
    Runnable verifyPermissions;

    /**
     * Acts only when isChecked is false. Persistence is switched off around setChecked(false) so
     * only the visible state changes, then the previous persistent flag is restored.
     */
    public void uncheckDisplayOnly(TwoStatePreference pref, boolean isChecked) {
        if (!isChecked){
            boolean isPersistent = pref.isPersistent();
            pref.setPersistent(false);
            pref.setChecked(false);
            pref.setPersistent(isPersistent);
        }
    }

    /**
     * Every activity result is handed to the router, which dispatches it to the callback
     * registered with the matching request.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode,
            @Nullable Intent data
    ) {
        activityCallbackRouter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // Each resume re-checks permissions, so changes made in system settings while the activity
        // was paused are reflected in the switches.
        verifyPermissions.run();

        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // The listener is registered only between onResume and onPause, so changes made while the
        // screen is hidden trigger no title or service updates.
        super.onPause();
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // shutdownNow interrupts a running camera operation and drops queued ones. Errors
            // during shutdown are ignored so destruction always completes.
            cameraOpsExecutor.shutdownNow();
        } catch (Throwable ignore) {}
    }

    /**
     * Every change posts its handling 50 ms later on the decor view. findPreference(key) returns
     * null for keys with no preference in the tree, and updatePrefOnChange ignores null. Any
     * exception is logged instead of propagating into the preferences framework.
     */
    @Override
    public void onSharedPreferenceChanged(
        final SharedPreferences sharedPreferences,
        final String key
    ) {
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    updatePrefOnChange(sharedPreferences, findPreference(key));
                } catch (Throwable ex) {
                    AppContext.logger().wtf(this, "error updating preferences", ex);
                }
            }
        }, 50);
    }

    /**
     * Recursively prepares a preference subtree. Categories are descended into. PreferenceScreens
     * get a click hook that initialises their children lazily. Every other entry has its original
     * title cached and is then given its value-bearing title by the branch matching its key.
     */
    private void initSummary(
            Preference p
    ) {

        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }
        }
        else {

            if(p instanceof PreferenceScreen){
                PreferenceScreen screen = (PreferenceScreen)p;
                // Returning false keeps the default action, so the nested screen still opens after
                // its children's titles are prepared.
                screen.setOnPreferenceClickListener(preference -> {
                    PreferenceScreen clickedScreen = (PreferenceScreen)preference;
                    int prefCount = clickedScreen.getPreferenceCount();
                    for(int j=0;j<prefCount;j++){
                        initSummary(clickedScreen.getPreference(j));
                    }
                    return false; // we still want to process the default action
                });
            }

            // Only the first title seen per key is stored. Later passes, such as each click on a
            // nested screen, see already-suffixed titles and must not overwrite the original.
            if(!preferenceTitles.containsKey(p.getKey())) {
                preferenceTitles.put(p.getKey(), p.getTitle().toString());
            }

            // Both console keys rebuild the whole console group at once with init=true, which
            // skips the onContentChanged refresh during initialisation.
            if ("manageConsoleEnable".equals(p.getKey()) || "manageConsoleScreen".equals(p.getKey())){
                updateManagedConsolePrefSummary(true);
            } else
            if ("playerId".equals(p.getKey())) {
                // Player ID and name are appended after a colon to the cached original title,
                // giving "<title>: <value>", instead of the bracketed form that formatTitle
                // builds.
                p.setTitle(getOriginTitle(p) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerId());
            } else if ("playerName".equals(p.getKey())) {
                p.setTitle(getOriginTitle(p) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerName());
            } else {
                updatePrefSummary(p);
                // A dialog-closing listener also refreshes the title, so it updates even when
                // closing the dialog produces no shared-preference change.
                if (p instanceof IDialogClosablePreference) {
                    IDialogClosablePreference mp = (IDialogClosablePreference) p;
                    mp.setOnDialogCloseListener(preference -> {
                        updatePrefSummary(preference);
                        return true;
                    });
                }
            }
        }
    }

    /**
     * Falls back to the current title and caches it when a key has no entry yet. It must therefore
     * first be called while the title is still unsuffixed, or the suffixed text becomes the base
     * title.
     */
    private CharSequence getOriginTitle(Preference p) {
        CharSequence title = preferenceTitles.get(p.getKey());
        if(title == null) {
            title = p.getTitle();
            preferenceTitles.put(p.getKey(), title.toString());
        }
        return title;
    }

    /**
     * Two independent chains run in turn: the first refreshes titles and handles key-specific
     * logic, the second pushes the stored value into the running app.
     */
    private void updatePrefOnChange(SharedPreferences sharedPreferences, Preference p) {

        // Built lazily on first use and reused for every later change.
        if(managedConsoleKeys==null){
            managedConsoleKeys = new HashSet<>(Arrays.asList(
                "manageConsoleEnable",
                "manageConsoleUser",
                "manageConsolePassword",
                "manageConsolePort"
            ));
        }

        if(p != null) {

            String key = p.getKey();

            // Any console field change re-validates the whole group with init=false, then enables
            // or disables the console from the stored enable flag. The validation runs first
            // because it may uncheck that flag.
            if(managedConsoleKeys.contains(key)){
                updateManagedConsolePrefSummary(false);
                boolean isConsoleEnabled = sharedPreferences.getBoolean("manageConsoleEnable", false);
                appContext.enableManageConsole(isConsoleEnabled, true);
            } else
            if ("playerId".equals(p.getKey())){
                // Only a toast is shown here; this branch neither writes nor reverts the stored
                // value.
                Toast.makeText(getApplicationContext(), "Player ID can not be changed, discarding", Toast.LENGTH_LONG).show();
            } else
            if ("playerName".equals(p.getKey())) {
                String playerName = ((EditTextPreference)p).getText();
                AppContext.getInstance().getPlayerInfo().setPlayerName(playerName);
                // The edited name is pushed to player info first, and the title is then rebuilt
                // from what player info returns.
                p.setTitle(getOriginTitle(p) + ": " + AppContext.getInstance().getPlayerInfo().getPlayerName());
            } else
            if ("videoTransitionsMode".equals(key)){
                // The app context is updated before the title is rebuilt, because an AUTO title
                // shows the mode that the app context currently reports.
                appContext.updateVideoTransitionMode();
                updatePrefSummary(p);
            } else
            if ("videoLoopMode".equals(key)){
                appContext.updateVideoLoopMode();
                updatePrefSummary(p);
            }else{
                updatePrefSummary(p);
            }

            // Each of these keys maps its stored value onto the matching app-context switch.
            // Absent booleans default to false.
            if ("recordLogsEnabled".equals(key)){
                boolean isLogEnabled = sharedPreferences.getBoolean(key, false);
                appContext.enableLogRecording(isLogEnabled, true);
            } else
            if ("restartKeepAlive".equals(key)){
                boolean isKeepAliveEnabled = sharedPreferences.getBoolean(key, false);
                appContext.enableRestartKeepAlive(isKeepAliveEnabled, true);
            }else
            if ("keepScreenOn".equals(key)){
                boolean isKeepScreenOn = sharedPreferences.getBoolean(key, false);
                appContext.keepScreenOn(isKeepScreenOn);
            }else
            if ("logDebug".equals(key)){
                appContext.getLogger().setDebug(sharedPreferences.getBoolean(key, false));
            } else
            if ("logFilesCount".equals(key) || "logTotalSize".equals(key)) {
                appContext.getLogger().updateFromContext(appContext);
            } else
            if ("serverConfiguration".equals(key)) {
                // The new server profile is applied, then the device state is cleared before an
                // update is sent, so the update is built against the new profile.
                EnvProfileConf serverConf = ((ServerPreference)p).getModel();
                appContext.getEnvConf().setProfileConf(serverConf);
                IDevicePullingService serviceValue = deviceService.getValue();
                serviceValue.clearDevice();
                serviceValue.sendDeviceUpdate();
            } else
            if ("playSyncEnable".equals(key) || "playSyncNtpServer".equals(key) || "playSyncTrace".equals(key) ||  "playSyncLocalFallback".equals(key)){
                // The play clock is disabled and then re-enabled only when the shared store
                // reports clock-sync mode, so every sync setting change takes effect through a
                // fresh start.
                appContext.getPlayClock().enable(false);
                appContext.getPlayClock().enable(appContext.getSharedStore().isClockSyncMode());
            } else
            if ("useExternalCamera".equals(key) || "cameraVendor".equals(key)) {
                // Screen services are destroyed and re-created so camera settings apply without
                // restarting the app.
                AppContext.logger().info(this, "Settings changed: "+key+", restarting screen services to apply camera configuration");
                // restart screen services to apply camera setting immediately
                appContext.destroyScreenServices();
                appContext.initScreenServices();
            }
        }
    }

    /**
     * Derives a display value from the preference type, lets key-specific cases override it, then
     * sets the title to "original (value)", or to the bare original when no value is found.
     * Preferences with a blank original title are left untouched.
     */
    private void updatePrefSummary(
            Preference p
    ) {

        CharSequence title = getOriginTitle(p);

        if (!StringUtils.isBlank(title)) {

            String value = null;

            if (p instanceof ListPreference) {
                final CharSequence entry = ((ListPreference) p).getEntry();
                value = entry != null ? entry.toString() : null;
            }
            else if (p instanceof EditTextPreference) {
                value = ((EditTextPreference) p).getText();
                String key = p.getKey();
                // The three credential fields always show a bare title, so their text never
                // appears on screen.
                if (KEY_SONY_DEVICE_ID.equals(key) || KEY_SONY_CLIENT_ID.equals(key) || KEY_SONY_CLIENT_SECRET.equals(key)) {
                    value = null; // hide sensitive values in summary
                }
            }
            else if (p instanceof TwoStatePreference) {
                value = ((TwoStatePreference) p).isChecked()?"on":"off";
            }
            else if (p instanceof ColorPreference) {
                value = ((ColorPreference)p).getColorLabel();
            }
            else if (p instanceof MultiSelectListPreference) {

                // Builds an entry-value to entry-label map so selected values can be shown by
                // label. Labels are paired with values by array position.
                MultiSelectListPreference mp = (MultiSelectListPreference) p;
                Map<String, String> valueToTitle = new HashMap<>();
                CharSequence[] titles = mp.getEntries();
                CharSequence[] values = mp.getEntryValues();

                for (int i = 0; i < values.length; i++) {
                    valueToTitle.put(values[i].toString(), titles[i].toString());
                }

                final Set<String> selected = mp.getValues();
                final StringBuilder valueText = new StringBuilder();

                if (selected.size() > 0) {

                    // showCount is decremented after each appended label and the loop breaks once
                    // it drops below zero. With six selections: 4→3→2→1→0 after five labels... the
                    // fifth append takes it to -1, so five labels are shown followed by ", ... ".
                    int showCount = Math.min(selected.size(), 4);
                    boolean notFirst = false;

                    for (String selValue : selected) {
                        if (notFirst) {
                            valueText.append(", ");
                        } else {
                            notFirst = true;
                        }
                        valueText.append(valueToTitle.get(selValue));
                        if (--showCount < 0) {
                            break;
                        }
                    }

                    if (showCount < 0) {
                        valueText.append(", ... ");
                    }

                    value = valueText.toString();
                }
            }
            else if (p instanceof HourSchedulePreference) {

                HourSchedulePreference hp = (HourSchedulePreference) p;
                Map<String, String> valueToTitle = new HashMap<>();
                CharSequence[] titles = hp.getEntries();
                CharSequence[] values = hp.getEntryValues();

                for (int i = 0; i < values.length; i++) {
                    valueToTitle.put(values[i].toString(), titles[i].toString());
                }


                // An empty schedule is replaced by a single "00:30" entry written back through
                // setValues, and the selection is then re-read from the preference.
                Set<String> selected = hp.getValues();

                // set default value - 00:30
                if(selected.isEmpty()) {
                    Set<String> s = new HashSet<>(1);
                    s.add("00:30");
                    hp.setValues(s);
                    selected = hp.getValues();
                }

                final StringBuilder valueText = new StringBuilder();

                if (selected.size() > 0) {

                    // sort by map keys
                    selected = new TreeSet<>(selected);

                    int showCount = Math.min(selected.size(), 4);
                    boolean notFirst = false;

                    for (String selValue : selected) {
                        if (notFirst) {
                            valueText.append(", ");
                        } else {
                            notFirst = true;
                        }
                        valueText.append(valueToTitle.get(selValue));
                        if (--showCount < 0) {
                            break;
                        }
                    }

                    if (showCount < 0) {
                        valueText.append(", ... ");
                    }

                    value = valueText.toString();
                }
            }
            else if (p instanceof ILabeledPreference){
                value = ((ILabeledPreference)p).getValueLabel();
            }
            else if(p instanceof ServerPreference){
                value = ((ServerPreference)p).getModel().preferenceValue;
            }

            // special cases

            if ("syncFrequency".equals(p.getKey())){
                // The screen update interval in milliseconds is shown in minutes with at most two
                // decimals, for example 90000 ms gives "1.5".
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setMaximumFractionDigits(2);
                value = decimalFormat.format(AppContext.getInstance().getScreenUpdateInterval()/60000.f);
            }

            else if ("startOnInactivityInterval".equals(p.getKey())){
                // The stored interval in milliseconds is shown in whole seconds by integer
                // division, for example 90500 gives "90".
                value = Long.toString((AppContext.getInstance().getSharedStore().getStartOnInactivityInterval()/1000));
            }

            // Video transitions setting
            else if ("videoTransitionsMode".equals(p.getKey())) {
                // With no entry or the AUTO value, the current mode name is lower-cased,
                // underscores become spaces and the first letter is capitalised, so a mode FADE_IN
                // shows "Auto : Fade in". Otherwise the entry is cut before its first dash; a dash
                // at index 0 leaves the entry whole.
                if (value == null || "AUTO".equals(getListValue(p))){
                    StringBuilder valStr = new StringBuilder();
                    valStr.append(AndroidAppContext.getInstance().getVideoTransitionMode().toString().toLowerCase(Locale.getDefault()).replace('_', ' '));
                    valStr.setCharAt(0, Character.toUpperCase(valStr.charAt(0)));
                    valStr.insert(0, "Auto : ");
                    value = valStr.toString();
                }else{
                    // cut-off the rest after a dash
                    final int dividerIdx = value.indexOf('-');
                    if (dividerIdx > 0) {
                        // cut first part
                        value = value.substring(0, dividerIdx);
                    }
                }
            }

            // Video loop mode setting
            else if ("videoLoopMode".equals(p.getKey())) {
                if (value == null || "AUTO".equals(getListValue(p))){
                    StringBuilder valStr = new StringBuilder();
                    // Underscores become slashes, and both the first letter and the letter after
                    // the first slash are capitalised, so a mode LOOP_ONCE shows "Auto :
                    // Loop/Once". With no slash, indexOf gives -1, divIdx becomes 0 and only the
                    // first letter is raised.
                    String modeLabel = AndroidAppContext.getInstance().getVideoLoopMode().toString().toLowerCase(Locale.getDefault()).replace('_', '/');
                    valStr.append(modeLabel);
                    int divIdx = modeLabel.indexOf('/') + 1;
                    if (divIdx > 0) {
                        valStr.setCharAt(divIdx, Character.toUpperCase(valStr.charAt(divIdx)));
                    }
                    valStr.setCharAt(0, Character.toUpperCase(valStr.charAt(0)));
                    valStr.insert(0, "Auto : ");
                    value = valStr.toString();

                }else{
                    // cut-off the rest after a dash
                    final int dividerIdx = value.indexOf('-');
                    if (dividerIdx > 0) {
                        // cut first part
                        value = value.substring(0, dividerIdx);
                    }
                }
            }

            // accelerated text render mode
            else if ("rollingTextRenderer".equals(p.getKey())) {
                value = getAcceleratedTextValueLabel(p);
            }

            // refresh value of a derivative dependent preference
            else if ("requestOrientation".equals(p.getKey())) {
                // The renderer's title depends on this value, so its Auto label is recomputed.
                updateAcceleratedTextTitle();
            }

            if (value != null) {
                p.setTitle(formatTitle((CharSequence)title, value));
            } else {
                p.setTitle(title);
            }
        }
    }

    /**
     * "on" and "off" in any case are normalised to "On" and "Off". The value is then always
     * wrapped in brackets after the title, so an empty value yields "Title ()".
     */
    private static String formatTitle(
            CharSequence title,
            String value
    ) {

        if (!StringUtils.isBlank(value)) {
            String lcValue = value.toLowerCase();
            if (lcValue.equals("off") || lcValue.equals("on")) {
                value = StringUtils.capitalize(lcValue);
            }
        }

        return title + " (" + value + ")";
    }

    /**
     * Rebuilds the renderer title from its cached original title. Called when requestOrientation
     * changes.
     */
    private void updateAcceleratedTextTitle() {
        Preference p = findPreference("rollingTextRenderer");
        p.setTitle(
                formatTitle(
                        getOriginTitle(p),
                        getAcceleratedTextValueLabel(p)
                )
        );
    }

    /**
     * Accepts only a ListPreference and throws AssertionError otherwise. For AUTO it finds the
     * entry whose value equals the name of the auto-selected render type and labels it "Auto :
     * <entry>", keeping the plain entry if none matches. The final regex drops everything from the
     * first " (", so "Canvas (default)" becomes "Canvas".
     */
    private String getAcceleratedTextValueLabel(
            Preference renderPref
    ) {

        if (!(renderPref instanceof ListPreference)) {
            throw new AssertionError();
        }

        ListPreference p = (ListPreference) renderPref;
        String selectedRender = "" + p.getValue();
        String selectedEntry = ("" + p.getEntry()).toString();

        if (
                RollingTextRendererMode.AUTO.name().equals(selectedRender)
                        ||
                        StringUtils.isBlank(selectedRender)
        ) {
            String autoValue = RollingTextRenderTypeSelector.Companion.getAutoRenderType(appContext).name();
            int autoIndex = ArrayUtils.indexOf(p.getEntryValues(), autoValue);
            if (autoIndex >= 0) {
                selectedEntry = "Auto : " + p.getEntries()[autoIndex].toString();
            }
        }

        return selectedEntry.replaceAll(" \\(.*", "");
    }

    /**
     * Returns the raw stored value for list preferences and "" for any other type, so AUTO
     * comparisons fail for non-list preferences.
     */
    private static String getListValue(Preference listPreference) {
        if (listPreference instanceof ListPreference) {
            return ((ListPreference) listPreference).getValue();
        }
        return "";
    }

    Set<String> managedConsoleKeys;

    /**
     * Rebuilds the console group titles and validates its fields. The console counts as enabled
     * only when the switch is on, the user and password are non-empty and the port is usable. The
     * result is written back to the switch, and on success all four values are stored together.
     */
    private void updateManagedConsolePrefSummary(boolean init){
        boolean enabled = false;
        PreferenceScreen manageScreen = (PreferenceScreen)getPreferenceScreen().findPreference("manageConsoleScreen");
        TwoStatePreference manageEnabled = (TwoStatePreference)manageScreen.findPreference("manageConsoleEnable");
        EditTextPreference manageUser = (EditTextPreference)manageScreen.findPreference("manageConsoleUser");
        EditTextPreference managePassword = (EditTextPreference)manageScreen.findPreference("manageConsolePassword");
        EditTextPreference managePort = (EditTextPreference)manageScreen.findPreference("manageConsolePort");
        CharSequence screenTitle = getOriginTitle(manageScreen);
        CharSequence userTitle = getOriginTitle(manageUser);
        CharSequence passwordTitle = getOriginTitle(managePassword);

        if(manageEnabled.isChecked()){

            boolean isUserEmpty = manageUser.getText().isEmpty();
            boolean isPasswordEmpty = managePassword.getText().isEmpty();

            // A missing user takes precedence in the screen title. The password warning and its
            // toast are added to the screen title only when a user is present, so each refresh
            // shows at most one of the two toasts.
            if(isUserEmpty){
                screenTitle = screenTitle + " (off, missing user!)";
                userTitle = userTitle + " (missing user!)";
                Toast.makeText(getApplicationContext(), "Please enter user", Toast.LENGTH_LONG).show();
            }else{
                userTitle = userTitle + " (" + manageUser.getText() + ")";
            }

            if(isPasswordEmpty){
                passwordTitle = passwordTitle + " (missing password!)";
                if(!isUserEmpty) {
                    screenTitle = screenTitle + " (off, missing password!)";
                    Toast.makeText(getApplicationContext(), "Please enter password", Toast.LENGTH_LONG).show();
                }
            }else{
                passwordTitle = passwordTitle + " (****)";
            }

            int port;

            try{
                // Non-numeric input or a port outside 1024..49151 falls back to
                // SharedStore.PREF_MANAGE_CONSOLE_DEFPORT after a toast.
                port = Integer.parseInt(managePort.getText());
                if(port < 1024 || port > 49151){
                    throw new RuntimeException();
                }
            }catch(Exception e){
                Toast.makeText(getApplicationContext(), "Invalid port value '"+managePort.getText()+"', should be 1025..49151. Using default "+ SharedStore.PREF_MANAGE_CONSOLE_DEFPORT, Toast.LENGTH_LONG).show();
                port = SharedStore.PREF_MANAGE_CONSOLE_DEFPORT;
            }

            // The resolved port is written back into the field, so after a fallback the field
            // shows the port actually in use. The port title shows a host name resolved from the
            // first local address, or "devicehost" when none is found.
            if(port > 0) {
                managePort.setText(Integer.toString(port));
                String host = NetworkUtil.instance().getLocalIpAddress().first;
                if (!host.isEmpty()) {
                    host = NetworkUtil.instance().getHostName(host);
                } else {
                    host = "devicehost";
                }
                managePort.setTitle(getOriginTitle(managePort) + " (http//" + host + ":" + port + ")");
            }

            if(!isUserEmpty && !isPasswordEmpty) {
                if(port>0) {
                    enabled = true;
                    screenTitle = screenTitle + " (on)";
                }else{
                    screenTitle = screenTitle + " (off, can't bind to port)";
                }
            }

            // Writing the switch state here unchecks a console that was switched on with invalid
            // fields.
            manageEnabled.setChecked(enabled);

        }else{
            screenTitle = screenTitle + " (off)";
        }

        manageScreen.setTitle(screenTitle);
        manageUser.setTitle(userTitle);
        managePassword.setTitle(passwordTitle);

        // During user edits, onContentChanged asks the activity to refresh the displayed list so
        // the new titles appear. During initialisation this refresh is skipped.
        if(!init){
            SettingsActivity.this.onContentChanged();
        }

        // Only a fully valid configuration is stored, including the normalised port text. apply()
        // writes it asynchronously.
        if(enabled){
            SharedPreferences.Editor edit = manageScreen.getSharedPreferences().edit();
            edit.putBoolean("manageConsoleEnable", true);
            edit.putString("manageConsoleUser", manageUser.getText());
            edit.putString("manageConsolePassword", managePassword.getText());
            edit.putString("manageConsolePort", managePort.getText());
            edit.apply();
        }
    }

    /**
     * Builds the zip asynchronously and hands it to BugReportActivity in the
     * "com.evbetia.player.ZIP" extra.
     */
    public static void createDebugInfoZip(Activity activity, View view) {
        // Wraps the Android view in the platform IView type that DebugInfoUtil accepts. The static
        // signature lets any activity start the same report flow.
        final IView bridge = new ViewBridge(view);

        DebugInfoUtil.getDebugInfoZip(
                bridge,
                zip -> {
                    Intent intent = new Intent(activity, BugReportActivity.class);
                    intent.putExtra("com.evbetia.player.ZIP", zip);
                    activity.startActivity(intent);
                }
        );
    }

    /**
     * Web Server methods
     * **/

    public static final String START_ON_INACTIVITY = "startOnInactivity";
    /**
     * Assigned in onCreate before any set-up helper runs. The helpers and their listeners write
     * edits through it, and restartWebServer reads the port from it.
     */
    private AndroidPropertyStore propertyStore;

    /**
     * Fills the web server fields from SharedStore and attaches listeners. The listeners store
     * changes under fixed keys such as "webServerDefaultPort" and "webServerDefaultEnabled" and
     * restart or stop the server service as needed. The TLS listeners are attached last.
     */
    private void setWebServerPrefsParameters(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {

        //Set the Local IPs value in the summary
        setWebServerPrefIpParameters();

        //Set Switch Change Listener
        setWebServerPrefSwitchChangeListener(this, propertyStore, sharedStore);

        //Set Port Change Listener
        setWebServerPrefPortChangeListener(this, propertyStore, sharedStore);

        //Set Counter Change Listener
        setWebServerPrefCounterChangeListener(propertyStore, sharedStore);
        //Set Counter Go Param Change Listener
        setWebServerPrefCounterGoParamChangeListener(propertyStore, sharedStore);
        //Set Counter Stop Param Change Listener
        setWebServerPrefCounterStopParamChangeListener(propertyStore, sharedStore);
        //Set Counter Param Change Listener
        setWebServerPrefCounterParamChangeListener(propertyStore, sharedStore);

        //Set Switch Change Listener
        setWebServerPrefUseLocalPropertiesSwitchChangeListener(propertyStore, sharedStore);

        //Set TLS parameters
        setWebServerPrefTls();
    }

    /**
     * These keys must match the XML; removing or renaming one silently disables the code that
     * looks it up, because lookups are null-checked.
     */
    private static final String KEY_SONY_SECTION = "sonyCameraSection";
    private static final String KEY_SEEMETRIX_SECTION = "seemetrixCameraSection";
    private static final String KEY_SONY_HOST_IP = "sonyHostIp";
    private static final String KEY_SONY_DEVICE_ID = "sonyDeviceId";
    private static final String KEY_SONY_CLIENT_ID = "sonyClientId";
    private static final String KEY_SONY_CLIENT_SECRET = "sonyClientSecret";
    private static final String KEY_SONY_START_STOP = "sonyStartStop";
    private static final String KEY_CAMERA_GROUP = "cameraGroup";

    /**
     * Bundles the children of the KEY_SONY_SECTION category. Each field may be null when the XML
     * lacks that key, and every user of this holder checks for null before touching a field.
     */
    public static class SonyPrefs {
        public final PreferenceCategory section;
        public final EditTextPreference deviceId;
        public final EditTextPreference clientId;
        public final EditTextPreference clientSecret;
        public final ListPreference hostIp;
        public final Preference startStop;

        public SonyPrefs(
                PreferenceCategory section,
                EditTextPreference deviceId,
                EditTextPreference clientId,
                EditTextPreference clientSecret,
                ListPreference hostIp,
                Preference startStop
        ) {
            this.section = section;
            this.deviceId = deviceId;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.hostIp = hostIp;
            this.startStop = startStop;
        }
    }

    /**
     * Held outside the preference tree so detached sections survive detaching and can be added
     * back as the same objects.
     */
    private PreferenceGroup cameraGroupRef;
    private PreferenceCategory sonySectionRef;
    private PreferenceCategory seemetrixSectionRef;

    /**
     * Runs only while the section is attached, because findPreference returns null for a detached
     * section. It is called again each time the vendor becomes allowed; listeners are replaced
     * rather than stacked because setOn...Listener keeps one listener per preference.
     */
    private void setSonyCameraPrefsParameters(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore
    ) {
        PreferenceCategory sonySection = (PreferenceCategory) findPreference(KEY_SONY_SECTION);
        if (sonySection == null) {
            return;
        }

        SonyPrefs refs = findSonyPrefs(sonySection);
        loadSonySavedValues(refs, sharedStore);
        populateSonyHostIpEntries(refs);
        setupSonyFieldChangeListeners(refs, propertyStore, sharedStore);

        updateSonyCameraUiEnabled(
                sonySection,
                refs.startStop,
                refs.deviceId != null ? refs.deviceId.getText() : null,
                refs.clientId != null ? refs.clientId.getText() : null,
                refs.clientSecret != null ? refs.clientSecret.getText() : null,
                refs.hostIp != null ? refs.hostIp.getValue() : null
        );

        setupSonyStartStopClick(refs, sharedStore);
    }

    /**
     * Requires the external-camera flag and a case-insensitive match on the vendor string.
     */
    private boolean isSonyAllowed(boolean useExternal, String vendor) {
        return useExternal && "Sony".equalsIgnoreCase(vendor);
    }

    private boolean isSeemetrixAllowed(boolean useExternal, String vendor) {
        return useExternal && "Seemetrix".equalsIgnoreCase(vendor);
    }

    /**
     * Decides the initial layout from stored values. The branches ensure at most one vendor
     * section is attached to cameraGroupRef at a time.
     */
    private void setupSonySectionVisibility(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        boolean sonyAllowed = isSonyAllowed(sharedStore.isUseExternalCamera(), sharedStore.getCameraVendor());
        boolean seemetrixAllowed = isSeemetrixAllowed(sharedStore.isUseExternalCamera(), sharedStore.getCameraVendor());
        if (sonyAllowed) {
            ensureSeemetrixSectionRemoved();
            ensureSonySectionAdded();
            setSonyCameraPrefsParameters(propertyStore, sharedStore);
        } else if (seemetrixAllowed) {
            ensureSonySectionRemoved();
            ensureSeemetrixSectionAdded();
        } else {
            ensureSonySectionRemoved();
            ensureSeemetrixSectionRemoved();
        }
    }

    private void ensureSonySectionAdded() {
        // All four ensure methods do nothing when the cached group or section is missing. The
        // findPreference check makes each one idempotent, so repeated calls never add a section
        // twice or remove an absent one.
        if (cameraGroupRef == null || sonySectionRef == null) return;
        Preference existing = findPreference(KEY_SONY_SECTION);
        if (existing == null) {
            cameraGroupRef.addPreference(sonySectionRef);
        }
    }

    private void ensureSonySectionRemoved() {
        if (cameraGroupRef == null || sonySectionRef == null) return;
        Preference existing = findPreference(KEY_SONY_SECTION);
        if (existing != null) {
            cameraGroupRef.removePreference(sonySectionRef);
        }
    }

    private void ensureSeemetrixSectionAdded() {
        if (cameraGroupRef == null || seemetrixSectionRef == null) return;
        Preference existing = findPreference(KEY_SEEMETRIX_SECTION);
        if (existing == null) {
            cameraGroupRef.addPreference(seemetrixSectionRef);
        }
    }

    private void ensureSeemetrixSectionRemoved() {
        if (cameraGroupRef == null || seemetrixSectionRef == null) return;
        Preference existing = findPreference(KEY_SEEMETRIX_SECTION);
        if (existing != null) {
            cameraGroupRef.removePreference(seemetrixSectionRef);
        }
    }

    /**
     * A change listener runs before the new value is stored, so the effective state combines
     * newValue with the stored value of the other key. For example, turning useExternalCamera off
     * while the stored vendor passes isSonyAllowed leaves neither vendor allowed, so a stop is
     * queued and both sections are detached.
     */
    private void setupSonyVisibilityReevaluation(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        final Preference.OnPreferenceChangeListener reevaluateVisibility = (preference, newValue) -> {
            final boolean prevUseExternalCamera = sharedStore.isUseExternalCamera();
            final String prevVendor = sharedStore.getCameraVendor();
            boolean effectiveUseExternal = prevUseExternalCamera;
            String effectiveVendor = prevVendor;

            if ("useExternalCamera".equals(preference.getKey())) {
                // A value that is not a Boolean counts as false.
                effectiveUseExternal = newValue instanceof Boolean && (Boolean) newValue;
            } else if ("cameraVendor".equals(preference.getKey())) {
                effectiveVendor = String.valueOf(newValue);
            }

            boolean sonyAllowed = isSonyAllowed(effectiveUseExternal, effectiveVendor);
            boolean seemetrixAllowed = isSeemetrixAllowed(effectiveUseExternal, effectiveVendor);

            if (sonyAllowed) {
                ensureSeemetrixSectionRemoved();
                ensureSonySectionAdded();
                setSonyCameraPrefsParameters(propertyStore, sharedStore);
            } else if (seemetrixAllowed) {
                ensureSonySectionRemoved();
                ensureSeemetrixSectionAdded();
            } else {
                // Stop Sony camera if it was active
                boolean wasSonyActive = prevUseExternalCamera && "Sony".equalsIgnoreCase(prevVendor);
                if (wasSonyActive) {
                    try {
                        cameraOpsExecutor.execute(() -> {
                            try { sonyCameraManager.getValue().stop(); } catch (Throwable ignore) {}
                        });
                    } catch (Throwable ignore) {}
                }
                ensureSonySectionRemoved();
                ensureSeemetrixSectionRemoved();
            }

            // Returning true lets the value be stored. onSharedPreferenceChanged then restarts
            // screen services for these two keys.
            return true;
        };

        Preference useExternal = findPreference("useExternalCamera");
        Preference vendorPref = findPreference("cameraVendor");

        if (useExternal != null) useExternal.setOnPreferenceChangeListener(reevaluateVisibility);
        if (vendorPref != null) vendorPref.setOnPreferenceChangeListener(reevaluateVisibility);
    }

    /**
     * Looks up each child within the section and casts it to its expected type. A key absent from
     * the XML yields a null field in the returned holder.
     */
    private SonyPrefs findSonyPrefs(PreferenceCategory sonySection) {
        EditTextPreference deviceId = (EditTextPreference) sonySection.findPreference(KEY_SONY_DEVICE_ID);
        EditTextPreference clientId = (EditTextPreference) sonySection.findPreference(KEY_SONY_CLIENT_ID);
        EditTextPreference clientSecret = (EditTextPreference) sonySection.findPreference(KEY_SONY_CLIENT_SECRET);
        ListPreference hostIp = (ListPreference) sonySection.findPreference(KEY_SONY_HOST_IP);
        Preference startStop = sonySection.findPreference(KEY_SONY_START_STOP);
        return new SonyPrefs(sonySection, deviceId, clientId, clientSecret, hostIp, startStop);
    }

    /**
     * Overwrites the fields with the values from SharedStore each time the section is set up.
     */
    private void loadSonySavedValues(SonyPrefs refs, SharedStore sharedStore) {
        if (refs.deviceId != null) refs.deviceId.setText(sharedStore.getSonyDeviceId());
        if (refs.clientId != null) refs.clientId.setText(sharedStore.getSonyClientId());
        if (refs.clientSecret != null) refs.clientSecret.setText(sharedStore.getSonyClientSecret());
        if (refs.hostIp != null) refs.hostIp.setValue(sharedStore.getSonyHostIp());
    }

    /**
     * Entries are replaced only when the parsed list is non-empty, so an empty address report
     * keeps the entries from the XML.
     */
    private void populateSonyHostIpEntries(SonyPrefs refs) {
        if (refs.hostIp == null) return;
        String ipsFromDevice = AppContext.getInstance().getPlayerInfo().getAddressInfo();
        String[] ips = parseIpListFromAddressInfo(ipsFromDevice);
        if (ips.length > 0) {
            refs.hostIp.setEntries(ips);
            refs.hostIp.setEntryValues(ips);
        }
    }

    /**
     * Drops one surrounding bracket pair, splits on commas and trims each part, skipping empty
     * ones. "[a, b,]" gives {"a", "b"}. Null, "" and "[]" each give an empty array.
     */
    private static String[] parseIpListFromAddressInfo(String addressesStr) {
        String cleanStr = addressesStr != null? addressesStr.trim() : "";
        if (cleanStr.startsWith("[")) cleanStr = cleanStr.substring(1);
        if (cleanStr.endsWith("]")) cleanStr = cleanStr.substring(0, cleanStr.length() - 1);
        if (cleanStr.isEmpty()) return new String[0];
        String[] split = cleanStr.split(",");
        List<String> ipList = new ArrayList<>();
        for (String s : split) {
            if (s != null) {
                String t = s.trim();
                if (!t.isEmpty()) ipList.add(t);
            }
        }
        return ipList.toArray(new String[0]);
    }

    /**
     * Each listener stores the new value, then recomputes start/stop enablement with that value
     * substituted. The preference still holds its old text when the listener runs, so reading it
     * would give the previous value.
     */
    private void setupSonyFieldChangeListeners(SonyPrefs refs, AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        if (refs.hostIp != null) {
            refs.hostIp.setOnPreferenceChangeListener((preference, newValue) -> {
                String value = newValue != null ? newValue.toString() : "";
                propertyStore.putString(KEY_SONY_HOST_IP, value);
                updateSonyCameraUiEnabled(
                        refs.section,
                        refs.startStop,
                        refs.deviceId != null ? refs.deviceId.getText() : null,
                        refs.clientId != null ? refs.clientId.getText() : null,
                        refs.clientSecret != null ? refs.clientSecret.getText() : null,
                        value
                );
                return true;
            });
        }

        if (refs.deviceId != null) {
            refs.deviceId.setOnPreferenceChangeListener((preference, newValue) -> {
                String v = String.valueOf(newValue);
                propertyStore.putString(KEY_SONY_DEVICE_ID, v);
                updateSonyCameraUiEnabled(
                        refs.section,
                        refs.startStop,
                        v,
                        refs.clientId != null ? refs.clientId.getText() : null,
                        refs.clientSecret != null ? refs.clientSecret.getText() : null,
                        refs.hostIp != null ? refs.hostIp.getValue() : null
                );
                return true;
            });
        }

        if (refs.clientId != null) {
            refs.clientId.setOnPreferenceChangeListener((preference, newValue) -> {
                String v = String.valueOf(newValue);
                propertyStore.putString(KEY_SONY_CLIENT_ID, v);
                updateSonyCameraUiEnabled(
                        refs.section,
                        refs.startStop,
                        refs.deviceId != null ? refs.deviceId.getText() : null,
                        v,
                        refs.clientSecret != null ? refs.clientSecret.getText() : null,
                        refs.hostIp != null ? refs.hostIp.getValue() : null
                );
                return true;
            });
        }

        if (refs.clientSecret != null) {
            refs.clientSecret.setOnPreferenceChangeListener((preference, newValue) -> {
                String v = String.valueOf(newValue);
                propertyStore.putString(KEY_SONY_CLIENT_SECRET, v);
                updateSonyCameraUiEnabled(
                        refs.section,
                        refs.startStop,
                        refs.deviceId != null ? refs.deviceId.getText() : null,
                        refs.clientId != null ? refs.clientId.getText() : null,
                        v,
                        refs.hostIp != null ? refs.hostIp.getValue() : null
                );
                return true;
            });
        }
    }

    /**
     * The action is chosen by comparing the current title with the start label. The entry is
     * disabled and shows an in-progress text while the camera call runs on cameraOpsExecutor. Weak
     * references let a destroyed activity be collected; the result is then dropped.
     */
    private void setupSonyStartStopClick(SonyPrefs refs, SharedStore sharedStore) {
        if (refs.startStop == null) return;
        refs.startStop.setOnPreferenceClickListener(pref -> {
            String title = String.valueOf(pref.getTitle());
            boolean doStart = title.equalsIgnoreCase(getString(R.string.sony_action_start));
            pref.setEnabled(false);
            CharSequence prevSummary = pref.getSummary();
            CharSequence prevTitle = pref.getTitle();
            CharSequence inProgressText = (doStart ? getString(R.string.sony_action_start) : getString(R.string.sony_action_stop)) + "…";
            pref.setSummary(inProgressText);
            pref.setTitle(inProgressText);

            final WeakReference<Preference> prefWeak = new WeakReference<>(pref);
            final WeakReference<SettingsActivity> activityWeak = new WeakReference<>(this);

            cameraOpsExecutor.execute(() -> {
                // start() or stop() runs on the worker thread, and its boolean decides between the
                // success path and the failure path on the UI thread.
                boolean okLocal = doStart ? sonyCameraManager.getValue().start() : sonyCameraManager.getValue().stop();

                SettingsActivity activityStrong = activityWeak.get();
                if (activityStrong == null) return;
                activityStrong.runOnUiThread(() -> {
                    Preference strongRef = prefWeak.get();
                    if (strongRef == null) return;
                    if (okLocal) {
                        // On success the title flips to the opposite action; on failure the saved
                        // title and summary are restored. Either way the entry is re-enabled.
                        strongRef.setTitle(getString(doStart ? R.string.sony_action_stop : R.string.sony_action_start));
                        strongRef.setSummary(getString(doStart ? R.string.sony_status_running : R.string.sony_status_stopped));
                        Toast.makeText(activityStrong.getApplicationContext(), getString(doStart ? R.string.sony_toast_started : R.string.sony_toast_stopped), Toast.LENGTH_SHORT).show();
                    } else {
                        strongRef.setTitle(prevTitle);
                        strongRef.setSummary(prevSummary);
                        Toast.makeText(activityStrong.getApplicationContext(), getString(R.string.sony_operation_failed), Toast.LENGTH_LONG).show();
                    }
                    strongRef.setEnabled(true);
                });
            });
            return true;
        });
    }

    /**
     * The load entry opens the document picker. The password and TLS-switch listeners store the
     * new value before restarting, so getWebServerParameters reads what the user just entered.
     */
    private void setWebServerPrefTls() {
        //Keystore Selection: choose a keystore file to copy into the app files dir as web_server_keystore.bks
        findPreference(getString(R.string.pref_web_server_tls_load_keystore_key))
                .setOnPreferenceClickListener(preference -> {

                            return openChooseWebServerKeystore();
                        }
                );

        //Keystore PW: restart web server service to apply the new value
        findPreference(getString(R.string.pref_web_server_tls_keystore_password_key))
                .setOnPreferenceChangeListener((preference, newValue) -> {
                            propertyStore.putString(getString(R.string.pref_web_server_tls_keystore_password_key), (String) newValue);
                            restartWebServer();
                            return true;
                        }
                );

        //TLS Switch: restart web server service to apply changes
        findPreference(getString(R.string.pref_web_server_use_tls_key))
                .setOnPreferenceChangeListener((preference, newValue) -> {
                    propertyStore.putBoolean(getString(R.string.pref_web_server_use_tls_key), (Boolean) newValue);
                    // The port comes from propertyStore, defaulting to SharedStore's web server
                    // port when none has been stored.
                    Integer port = propertyStore.getInt(
                            "webServerDefaultPort",
                            AppContext.getInstance().getSharedStore().getPrefWebServerPort()
                    );
                    //Restart the Web Server with Param
                    webServerServiceClient.getValue().restartWebServer(this, getWebServerParameters(port, propertyStore));
                            return true;
                        }
                );

    }

    /**
     * Rebuilds parameters from the stored port, TLS flag and password and asks the web server
     * client to restart with them.
     */
    private void restartWebServer() {
        Integer port = propertyStore.getInt(
                "webServerDefaultPort",
                AppContext.getInstance().getSharedStore().getPrefWebServerPort()
        );
        //Restart the Web Server with Param
        webServerServiceClient.getValue().restartWebServer(this, getWebServerParameters(port, propertyStore));
    }

    /**
     * Returns a fixed path in the app files directory after deleting any existing file there. A
     * failed delete is only logged, and the path is still returned.
     */
    @NonNull
    private File getKeystoreDestination() {
        File destination = new File(getFilesDir().getAbsolutePath() + "/web_server_keystore.bks");
        if (destination.exists()) {

            if (!destination.delete()) {
                appContext.getLogger().warn(this, "can't delete " + destination);
            }
        }
        return destination;
    }

    /**
     * Requests any openable document of any MIME type. The result is routed under
     * "ChooseKeyStoreFile" to handleChooseWebServerKeystore. If the picker cannot start, it shows
     * a system message naming the destination path and returns false.
     */
    private boolean openChooseWebServerKeystore() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        try {
            activityCallbackRouter.startActivityForResult(intent, "ChooseKeyStoreFile", this::handleChooseWebServerKeystore);
            return true;

        } catch (Throwable ex) {

            appContext.getLogger().warn(this, "error choosing keystore file", ex);

            appContext.displaySystemMessage(
                    null,
                    "Keystore selection currently is not supported on this device, place manually in " +
                            getKeystoreDestination(),
                    0xFFFB9101
            );

            return false;
        }
    }

    /**
     * Acts only on RESULT_OK. It copies the chosen document into the destination in 1 KB chunks
     * until read returns -1, marks the entry as selected and restarts the server so the new
     * keystore is loaded. An IOException is logged and shown in the title.
     */
    private void handleChooseWebServerKeystore(String requestId, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();

            File destination = getKeystoreDestination();

            try {
                ParcelFileDescriptor parcelFileDescriptor = this.getContentResolver().openFileDescriptor(uri, "r", null);
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                try (
                        FileInputStream inputStream = new FileInputStream(fileDescriptor);
                        FileOutputStream outputStream = new FileOutputStream(destination)
                ) {

                    int len;
                    byte[] buf = new byte[1024];

                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                }

                Preference preference = this.findPreference(getString(R.string.pref_web_server_tls_load_keystore_key));
                preference.setTitle("Choose Keystore ( Selected )");
                restartWebServer();
            } catch (IOException e) {
                AppContext.logger().error(this, "Cannot choose keystore file", e);
                e.printStackTrace();
                Preference preference = this.findPreference(getString(R.string.pref_web_server_tls_load_keystore_key));
                preference.setTitle("Choose Keystore ( Select error )");
            }
        }
    }

    /**
     * Shows the address info reported by the player as the summary of the IP entry.
     */
    private void setWebServerPrefIpParameters() {
        final Preference ipPreference = findPreference(getString(R.string.pref_web_server_ip_key));
        if (ipPreference != null) {
            String addressInfo = AppContext.getInstance().getPlayerInfo().getAddressInfo();
            ipPreference.setSummary(addressInfo);
        } // else, weird, but just don't respond
    }

    /**
     * Stores the enable flag first. Switching on starts the service with parameters built from the
     * stored port and TLS settings. Switching off stops the service and resets the
     * use-local-properties switch. Non-Boolean values are rejected.
     */
    private void setWebServerPrefSwitchChangeListener(
            SettingsActivity context,
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_web_server_switch_key));
        if (switchPreference != null) {
            switchPreference.setChecked(sharedStore.getPrefWebServerEnabled());
            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    Boolean booleanValue = (Boolean) newValue;

                    propertyStore.putBoolean(
                            "webServerDefaultEnabled",
                            booleanValue
                    );

                    if (booleanValue) {

                        Integer port = propertyStore.getInt(
                                "webServerDefaultPort",
                                AppContext.getInstance().getSharedStore().getPrefWebServerPort()
                        );
                        //Start Web Server Service
                        webServerServiceClient
                                .getValue()
                                .startWebServerService(context, getWebServerParameters(port, propertyStore));
                    } else {

                        webServerServiceClient
                                .getValue()
                                .stopWebServerService(context);

                        setWebServerPrefDefaultState(propertyStore);
                    }

                    return true;
                } else {
                    return false;
                }
            });
        }
    }

    /**
     * The port comes from the caller, while the TLS flag and keystore password are read from
     * propertyStore; the flag defaults to false.
     */
    @NonNull
    private WebServerParams getWebServerParameters(int port, AndroidPropertyStore propertyStore) {
        WebServerParams params = new WebServerParams(port);
        params.setUseTls(propertyStore.getBoolean(getString(R.string.pref_web_server_use_tls_key), false));
        params.setKeystorePassword(propertyStore.getString(getString(R.string.pref_web_server_tls_keystore_password_key)));
        return params;
    }

    /**
     * Accepts 0..65535, stores the port and restarts the server on it. Out-of-range or non-numeric
     * input is logged and rejected, so the stored value stays unchanged.
     */
    private void setWebServerPrefPortChangeListener(
            SettingsActivity context,
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final EditTextPreference portPreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_port_key));
        if (portPreference != null) {
            portPreference.setText(String.valueOf(sharedStore.getPrefWebServerPort()));

            portPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int port = Integer.parseInt((String) newValue);
                    if (port >= 0 && port <= 65535) {
                        propertyStore.putInt(
                                "webServerDefaultPort",
                                port
                        );

                        //Restart the Web Server with Param
                        webServerServiceClient.getValue().restartWebServer(context, getWebServerParameters(port, propertyStore));
                        return true;
                    } else {
                        AppContext.logger().warn("SettingsActivity", "incorrect port number");
                        return false;
                    }
                } catch (NumberFormatException e) {
                    appContext.getLogger().error("SettingsActivity", "web server port parse error", e);
                    return false;
                }
            });
        }
    }

    /**
     * Only integer text is accepted and stored under "webServerDefaultCounter". Anything else is
     * logged and rejected.
     */
    private void setWebServerPrefCounterChangeListener(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final EditTextPreference counterPreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_key));
        if (counterPreference != null) {
            counterPreference.setText(String.valueOf(sharedStore.getPrefWebServerCounter()));

            counterPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int value = Integer.parseInt((String) newValue);

                    propertyStore.putInt(
                            "webServerDefaultCounter",
                            value
                    );

                    return true;
                } catch (NumberFormatException e) {
                    appContext.getLogger().error("SettingsActivity", "web server counter parse error", e);
                    return false;
                }
            });
        }
    }

    /**
     * The three counter parameter listeners store the text as entered under their own keys,
     * without validation.
     */
    private void setWebServerPrefCounterGoParamChangeListener(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final EditTextPreference counterGoValuePreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_go_param_key));
        if (counterGoValuePreference != null) {
            counterGoValuePreference.setText(sharedStore.getPrefWebServerCounterGoParam());

            counterGoValuePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                String value = (String) newValue;
                propertyStore.putString(
                        "webServerCounterGoParam",
                        value
                );
                return true;
            });
        }
    }

    private void setWebServerPrefCounterStopParamChangeListener(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final EditTextPreference counterStopValuePreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_stop_param_key));
        if (counterStopValuePreference != null) {
            counterStopValuePreference.setText(sharedStore.getPrefWebServerCounterStopParam());

            counterStopValuePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                String value = (String) newValue;
                propertyStore.putString(
                        "webServerCounterStopParam",
                        value
                );
                return true;
            });
        }
    }

    private void setWebServerPrefCounterParamChangeListener(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final EditTextPreference counterValuePreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_param_key));
        if (counterValuePreference != null) {
            counterValuePreference.setText(sharedStore.getPrefWebServerCounterParam());

            counterValuePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                String value = (String) newValue;
                propertyStore.putString(
                        "webServerCounterParam",
                        value
                );
                return true;
            });
        }
    }

    /**
     * Mirrors the switch into "webServerUseLocalPropertiesDefaultEnabled". Non-Boolean values are
     * rejected.
     */
    private void setWebServerPrefUseLocalPropertiesSwitchChangeListener(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final SwitchPreference useLocalPropertiesSwitchPreference = (SwitchPreference) findPreference(getString(R.string.pref_web_server_use_local_properties_key));
        if (useLocalPropertiesSwitchPreference != null) {

            //Get the default value
            useLocalPropertiesSwitchPreference
                    .setChecked(sharedStore.getPrefWebServerUseLocalPropertiesDefaultEnabled());

            useLocalPropertiesSwitchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    Boolean booleanValue = (Boolean) newValue;

                    propertyStore.putBoolean(
                            "webServerUseLocalPropertiesDefaultEnabled",
                            booleanValue
                    );

                    return true;
                } else {
                    return false;
                }
            });
        }
    }

    /**
     * Called when the server is switched off. It resets both the visible switch and the stored
     * flag, and does nothing when the switch is absent.
     */
    private void setWebServerPrefDefaultState(AndroidPropertyStore propertyStore) {
        final SwitchPreference useLocalPropertiesSwitchPreference = (SwitchPreference) findPreference(getString(R.string.pref_web_server_use_local_properties_key));
        if (useLocalPropertiesSwitchPreference != null) {
            useLocalPropertiesSwitchPreference.setChecked(false);

            propertyStore.putBoolean(
                    "webServerUseLocalPropertiesDefaultEnabled",
                    false
            );
        }
    }

    /**
     * Thermometer methods
     * **/

    private void setThermometerPrefsParameters(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {

        //Set Switch Change Listener
        setThermometerPrefSwitchChangeListener(propertyStore, sharedStore);

        //Set Event Prefix Change Listener
        setThermometerPrefEventPrefixChangeListener(propertyStore, sharedStore);

        //Set Fever Threshold Change Listener
        setThermometerPrefFeverThresholdChangeListener(propertyStore, sharedStore);

        //Set Reading Threshold Change Listener
        setThermometerPrefReadingThresholdChangeListener(propertyStore, sharedStore);

        //Set Events Pause Change Listener
        setThermometerPrefEventsPauseChangeListener(propertyStore, sharedStore);
    }

    /**
     * Mirrors the thermometer events switch into "thermometerEventsIntegrationDefaultEnabled".
     * Non-Boolean values are rejected.
     */
    private void setThermometerPrefSwitchChangeListener(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_thermometer_switch_key));
        if (switchPreference != null) {

            //Get the default value
            switchPreference.setChecked(sharedStore.getPrefThermometerEventsEnabled());

            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    propertyStore.putBoolean(
                            "thermometerEventsIntegrationDefaultEnabled",
                            (Boolean) newValue
                    );

                    return true;
                }

                return false;
            });
        }
    }

    /**
     * Stores the prefix text as entered, without validation.
     */
    private void setThermometerPrefEventPrefixChangeListener(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final EditTextPreference eventPrefixPreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_prefix_key));
        if (eventPrefixPreference != null) {

            //Get the default value
            eventPrefixPreference.setText(sharedStore.getPrefThermometerEventsPrefix());

            eventPrefixPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                String value = ((String) newValue);

                propertyStore.putString(
                        "thermometerEventsPrefix",
                        value
                );

                return true;
            });
        }
    }

    /**
     * Both threshold listeners accept any text Float.parseFloat reads, such as "37.5". Unparsable
     * input is logged and rejected, so the stored value stays unchanged.
     */
    private void setThermometerPrefFeverThresholdChangeListener(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final EditTextPreference thresholdPreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_fever_threshold_key));
        if (thresholdPreference != null) {

            //Get the default value
            thresholdPreference.setText(String.valueOf(sharedStore.getPrefThermometerEventsFeverThreshold()));

            thresholdPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    float value = Float.parseFloat((String) newValue);

                    propertyStore.putFloat(
                            "feverThermometerThreshold",
                            value
                    );

                    return true;
                } catch (NumberFormatException e) {
                    appContext.getLogger().error("SettingsActivity", "thermometer fever threshold parse error", e);
                    return false;
                }
            });
        }
    }

    private void setThermometerPrefReadingThresholdChangeListener(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore
    ) {
        final EditTextPreference thresholdPreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_reading_threshold_key));
        if (thresholdPreference != null) {

            //Get the default value
            thresholdPreference.setText(String.valueOf(sharedStore.getPrefThermometerEventsReadingThreshold()));

            thresholdPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    float value = Float.parseFloat((String) newValue);

                    propertyStore.putFloat(
                            "readingThermometerThreshold",
                            value
                    );

                    return true;
                } catch (NumberFormatException e) {
                    appContext.getLogger().error("SettingsActivity", "thermometer reading threshold parse error", e);
                    return false;
                }
            });
        }
    }

    /**
     * Integer text only, stored under "thermometerEventsPause". Unparsable input is logged and
     * rejected.
     */
    private void setThermometerPrefEventsPauseChangeListener(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore
    ) {
        final EditTextPreference eventsPausePreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_events_pause_key));
        if (eventsPausePreference != null) {

            //Get the default value
            eventsPausePreference.setText(String.valueOf(sharedStore.getPrefThermometerEventsPause()));

            eventsPausePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int value = Integer.parseInt((String) newValue);

                    propertyStore.putInt(
                            "thermometerEventsPause",
                            value
                    );

                    return true;
                } catch (NumberFormatException e) {
                    appContext.getLogger().error("SettingsActivity", "thermometer events pause parse error", e);
                    return false;
                }
            });
        }
    }

    /**
     * Opens the extra-value screen through the intent built by
     * SettingsExtraValueActivity.newIntent.
     */
    private void setExtraValuePrefParameters() {
        final Preference extraInfoPref = findPreference(getString(R.string.pref_extra_info_key));
        if (extraInfoPref != null) {
            //Add Listener
            extraInfoPref.setOnPreferenceClickListener(preference -> {
                startActivity(SettingsExtraValueActivity.newIntent(this));
                return true;
            });
        }
    }


    /**
     * The folder dialog starts at the external storage root plus the stored path. The chosen
     * directory is stored relative to that root with a trailing slash, so root
     * "/storage/emulated/0" and choice "/storage/emulated/0/cfg" store "/cfg/".
     */
    private void setLocalConfigPrefParameters(
            AndroidPropertyStore propertyStore) {
        final Preference localConfig = findPreference(getString(R.string.pref_local_config_key));
        if (localConfig != null){
            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            String externalDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();

            localConfig.setSummary(getLocalConfigSummary(sharedStore));
            localConfig.setOnPreferenceClickListener(preference -> {

                SimpleFileDialog folderChoose =
                        new SimpleFileDialog(SettingsActivity.this, "FolderChoose", chosenDir -> {
                            String dir = chosenDir
                                    .substring(
                                            chosenDir
                                            .lastIndexOf(externalDirectoryPath) + (externalDirectoryPath
                                            .length())
                                    );

                            propertyStore.putString("localConfigPath", dir+"/");
                            localConfig.setSummary(getLocalConfigSummary(sharedStore));
                        });

                folderChoose.chooseFileOrDirectory(externalDirectoryPath + sharedStore.getLocalConfigPath());
                return true;
            });
        }
    }


    /**
     * Only the summary text is changed; the path stored in SharedStore stays as it is.
     */
    private String getLocalConfigSummary(SharedStore sharedStore){
        String summaryText = sharedStore.getLocalConfigPath();
        String extraPathPart = "/evbetia";

        if(!TextUtils.isEmpty(summaryText) && summaryText.contains(extraPathPart)){
            // For display only: every "/evbetia" is removed, so "/evbetia/cfg/" shows as
            // "/cfg/".
            summaryText = summaryText.replace(extraPathPart, "");
        }

        return summaryText;
    }

    /**
     * Web view preferences
     * **/

    private void setWebViewPrefsParameters(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        //Set trust all SSL preference
        setWebViewPrefTrustAllSsl(propertyStore, sharedStore);

        //Set custom user agent preference
        setWebViewPrefCustomUserAgent(propertyStore);
    }

    /**
     * Mirrors the trust-all-SSL switch into "webviewTrustAllSSL" after loading its current value
     * from SharedStore. Non-Boolean values are rejected.
     */
    private void setWebViewPrefTrustAllSsl(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_webview_trust_ssl_key));
        if (switchPreference != null) {
            //Get the default value
            switchPreference.setChecked(sharedStore.getPrefWebViewTrustAllSSL());

            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    propertyStore.putBoolean(
                            "webviewTrustAllSSL",
                            (Boolean) newValue
                    );

                    return true;
                } else {
                    return false;
                }
            });
        }
    }

    /**
     * Stores the text as entered, even when empty. The summary then shows whether a custom or the
     * default user agent is in effect.
     */
    private void setWebViewPrefCustomUserAgent(
            AndroidPropertyStore propertyStore
    ) {
        final EditTextPreference editTextPreference = (EditTextPreference) findPreference("pref_webview_custom_user_agent_key");

        if (editTextPreference != null) {
            editTextPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                String userAgent = (String) newValue;

                propertyStore.putString(
                        "webviewCustomUserAgent",
                        userAgent

                );

                if (!TextUtils.isEmpty(userAgent)) {
                    editTextPreference.setSummary("Custom User Agent");
                } else {
                    editTextPreference.setSummary("Default User Agent");
                }

                return true;
            });
        }
    }

    /**
     * Re-reads device-owner status after DEVICE_OWNER_REFRESH_DELAY on the UI thread and enables
     * the delete entry only while the app is still owner.
     */
    private void refreshDeviceOwnerState() {
        appContext.runOnUIThread(() -> {
            Preference deviceOwnerDeletePref = findPreference("pref_delete_device_owner_key");
            if(deviceOwnerDeletePref!=null) {
                deviceOwnerDeletePref.setEnabled(DeviceAdminHelper.isDeviceOwner(getApplicationContext()));
            }
        }, DeviceAdminHelper.DEVICE_OWNER_REFRESH_DELAY);
    }

    /**
     * The entry is enabled only when device ownership is supported and the app currently is owner.
     * A click clears ownership; an exception is shown and the click still counts as handled.
     * Otherwise the entry is disabled, and after the delay a warning re-enables it if ownership is
     * still reported.
     */
    private void setDeviceOwnerPrefsParameters() {
        Preference deviceOwnerDeletePref = findPreference("pref_delete_device_owner_key");
        if(deviceOwnerDeletePref!=null) {
            boolean isOwnerSupported = DeviceAdminHelper.isDeviceOwnerSupported();
            deviceOwnerDeletePref.setEnabled(isOwnerSupported && DeviceAdminHelper.isDeviceOwner(getApplicationContext()));
            if (isOwnerSupported) {
                deviceOwnerDeletePref.setOnPreferenceClickListener(preference -> {
                    try {
                        DeviceAdminHelper.clearDeviceOwner(appContext);

                    } catch (Exception ex) {
                        toast.error.show(ex.getMessage(), ex);
                        return true;
                    }

                    deviceOwnerDeletePref.setEnabled(false);

                    refreshDeviceOwnerState();

                    appContext.runOnUIThread(() -> {
                        if (DeviceAdminHelper.isDeviceOwner(getApplicationContext())) {
                            toast.warn.show("Device owner cleared but admin status is still set");
                            deviceOwnerDeletePref.setEnabled(true);
                        } else {
                            toast.success.show("Device owner cleared");
                        }
                    }, DeviceAdminHelper.DEVICE_OWNER_REFRESH_DELAY);
                    return true;
                });
            }
        }
    }

    /**
     * Mirrors the switch into propertyStore under the same key "useLocalProperties". Non-Boolean
     * values are rejected.
     */
    private void setUseLocalPropertiesPrefsParameters(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore
    ) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference("useLocalProperties");

        if (switchPreference != null) {
            switchPreference.setChecked(sharedStore.getPrefUseLocalProperties());

            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    propertyStore.putBoolean("useLocalProperties", (Boolean) newValue);
                    return true;
                } else {
                    return false;
                }
            });
        }
    }

    /**
     * Same pattern for "resetNextItemCountdown": the switch is loaded from SharedStore and each
     * toggle is stored.
     */
    private void setResetNextItemCountdownParameters(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore
    ) {
        final SwitchPreference switchPreference = (SwitchPreference) findPreference("resetNextItemCountdown");

        if (switchPreference != null) {
            switchPreference.setChecked(sharedStore.getPrefResetNextItemCountdown());

            switchPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue instanceof Boolean) {
                    propertyStore.putBoolean("resetNextItemCountdown", (Boolean) newValue);
                    return true;
                } else {
                    return false;
                }
            });
        }
    }

    /**
     * Sets up serial events parameters
     * **/

    private void setSerialEventsParameters(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {

        // Vendor and product IDs are set up independently, and each listener handles its own
        // field.
        setSerialEventsVendorIdParameters(propertyStore, sharedStore);
        setSerialEventsProductIdParameters(propertyStore, sharedStore);
    }

    /**
     * Values are parsed as decimal integers, so text such as "abc" or any hexadecimal form is
     * rejected and the stored value stays as it was.
     */
    private void setSerialEventsVendorIdParameters(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {

        final EditTextPreference portPreference = (EditTextPreference) findPreference("serialEventsVendorId");
        if (portPreference != null) {
            portPreference.setText(String.valueOf(sharedStore.getPrefSerialEventsVendorId()));

            portPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int value = Integer.parseInt((String) newValue);

                    propertyStore.putInt(
                            "prefSerialEventsVendorId",
                            value
                    );
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }
    }

    /**
     * Same decimal-only rule as the vendor ID, stored under "prefSerialEventsProductId".
     */
    private void setSerialEventsProductIdParameters(
            AndroidPropertyStore propertyStore,
            SharedStore sharedStore) {

        final EditTextPreference portPreference = (EditTextPreference) findPreference("serialEventsProductId");
        if (portPreference != null) {
            portPreference.setText(String.valueOf(sharedStore.getPrefSerialEventsProductId()));

            portPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                try {
                    int value = Integer.parseInt((String) newValue);

                    propertyStore.putInt(
                            "prefSerialEventsProductId",
                            value
                    );
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            });
        }
    }

    /**
     * Unlike most helpers, this lookup is not null-checked, so the XML must contain
     * "apiIntegrationSettings".
     */
    private void setOpenApiIntegrationSettingsActivity(){
        findPreference("apiIntegrationSettings").setOnPreferenceClickListener(preference -> {
            Intent intent = new Intent(this, CustomApiSettingsActivity.class);
            startActivity(intent);
            return true;
        });
    }

    /**
     * commit() is synchronous, so the clear has finished before setDefaultValues runs. Passing
     * true as readAgain reapplies every XML default even though defaults were applied before.
     * recreate() then rebuilds the screen from the reset file.
     */
    @SuppressLint("ApplySharedPref")
    private void restoreSettingsDefaults()
    {
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();

        preferences.edit()
                .clear()
                .commit();
        
        PreferenceManager.setDefaultValues(
                this,
                R.xml.settings,
                true
        );

        Toast.makeText(
                this,
                getString(R.string.restore_settings_defaults_done),
                Toast.LENGTH_SHORT
        ).show();

        recreate();
    }

    /**
     * The section is always enabled. The start/stop entry is enabled only when all four fields are
     * non-empty, and its label and summary reflect cameraServerController.isRunning(); a failing
     * check counts as stopped.
     */
    private void updateSonyCameraUiEnabled(
            PreferenceCategory sonySection,
            Preference startStop,
            String curDeviceId,
            String curClientId,
            String curClientSecret,
            String curHostIp
    ) {
        if (sonySection != null) sonySection.setEnabled(true);

        boolean paramsOk = true;
        if (StringUtils.isEmpty(curDeviceId)
                || StringUtils.isEmpty(curClientId)
                || StringUtils.isEmpty(curClientSecret)
                || StringUtils.isEmpty(curHostIp)) {
            paramsOk = false;
        }

        if (startStop != null) {
            startStop.setEnabled(paramsOk);
            boolean running = false;
            try { running = cameraServerController.getValue().isRunning(); } catch (Throwable ignore) {}
            startStop.setTitle(getString(running ? R.string.sony_action_stop : R.string.sony_action_start));
            startStop.setSummary(getString(running ? R.string.sony_status_running : R.string.sony_status_stopped));
        }
    }


    /**
     * Helper tasks
     * **/
    @SuppressLint("StaticFieldLeak")
    public class MoveCacheTask extends AsyncTask<String, Void, Void> {
        /**
         * Any Throwable from the background move is kept here and reported by onPostExecute on the
         * UI thread instead of crashing the worker.
         */
        public Throwable exception = null;
        /**
         * Created with the outer activity, shown in onPreExecute and dismissed in onPostExecute.
         * It cannot be cancelled, so the user waits for the move to finish.
         */
        public ProgressDialog progress = new ProgressDialog(SettingsActivity.this);

        @SuppressWarnings("deprecation")
        @Override
        public void onPreExecute() {
            progress.setTitle("Moving");
            progress.setMessage("Wait while moving old cache files to the new location...");
            progress.setCancelable(false);
            progress.show();
        }

        @SuppressLint("ApplySharedPref")
        @Override
        public Void doInBackground(String... params) {
            try {
                // Exactly one parameter, the new storage location, is required. Any other count is
                // recorded as a failure.
                if(params.length!=1) {
                    throw new RuntimeException("params size should be exactly 1");
                }
                String newStorage = params[0];

                IAndroidAppContext appContext = AndroidAppContext.getInstance();
                // The cache directory moves before the location is stored, so a failed move leaves
                // "cacheLocation" unchanged. commit() writes synchronously on this background
                // thread.
                appContext.getCacheManager().moveCacheDir(appContext.getCacheDirectory(newStorage));

                SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
                edit.putString("cacheLocation", newStorage);
                edit.commit();
            }catch (Throwable ex){
                exception = ex;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            progress.dismiss();
            // On success the preference reloads its value from storage through
            // onSetInitialValue(true, null), since the change listener returned false and left the
            // displayed value unchanged.
            if(exception!=null){
                Toast.makeText(SettingsActivity.this, "Failed to move cache directory: "+exception.getMessage(), Toast.LENGTH_LONG).show();
            }else {
                ((CacheLocationPreference)findPreference("cacheLocation")).onSetInitialValue(true, null);
            }
        }
    }
}
