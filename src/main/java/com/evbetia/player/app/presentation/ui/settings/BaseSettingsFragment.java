/*
 * Drives a preference-based settings screen for the player. It points the preference manager at
 * the app's shared preferences file, then wires click and change listeners onto whichever keyed
 * preferences the subclass's screen contains, and rewrites preference titles to show their current
 * values. Most change listeners copy the new value into an AndroidPropertyStore on that same file,
 * and a few start or stop services right away. Other runtime effects run later from
 * onSharedPreferenceChanged through updatePrefOnChange. Original titles are cached in
 * preferenceTitles the first time they are seen, so every later title rewrite starts from the
 * plain text.
 */
package com.evbetia.player.app.presentation.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evbetia.android.player.R;
import com.evbetia.player.app.BugReportActivity;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.EnvProfileConf;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.PlayerConfiguration;
import com.evbetia.player.app.services.restore.UserInteractionListenerService;
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient;
import com.evbetia.player.app.settings.api.CustomApiSettingsActivity;
import com.evbetia.player.app.store.AndroidPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.CacheLocationPreference;
import com.evbetia.player.app.widgets.ColorPreference;
import com.evbetia.player.app.widgets.HourSchedulePreference;
import com.evbetia.player.app.widgets.IDialogClosablePreference;
import com.evbetia.player.app.widgets.ILabeledPreference;
import com.evbetia.player.app.widgets.ServerPreference;
import com.evbetia.player.app.widgets.SimpleFileDialog;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.app.presentation.ui.SettingsExtraValueActivity;
import com.evbetia.player.util.AndroidInstallUtil;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.DebugInfoUtil;
import com.evbetia.player.util.NetworkUtil;

import java.io.File;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Abstract base whose subclasses supply the preference hierarchy. Most lookups below are
 * null-checked, so wiring is skipped for any key the shown screen lacks.
 */
public abstract class BaseSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Settings action that asks the user for the draw-over-other-apps permission; the string
     * equals Settings.ACTION_MANAGE_OVERLAY_PERMISSION.
     */
    private static final String ACTION_MANAGE_OVERLAY_PERMISSION = "android.settings.action.MANAGE_OVERLAY_PERMISSION";
    /**
     * Request codes given to startActivityForResult for the overlay permission screen and the
     * accessibility settings screen.
     */
    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1;
    private static final int START_ACCESSIBILITY_SERVICE = 2;

    /**
     * Keys of the managed console screen whose changes re-validate the console settings; filled
     * lazily on the first updatePrefOnChange call.
     */
    Set<String> managedConsoleKeys;

    /**
     * Each preference's title as first seen, keyed by preference key, so a title that already
     * carries a " (value)" suffix is never used as the base for another suffix.
     */
    private Map<String, String> preferenceTitles = new HashMap<String, String>();
    /**
     * App context through which runtime effects are applied: console enabling, log recording,
     * keep-alive, screen-on and video modes.
     */
    private IAndroidAppContext appContext = AndroidAppContext.getInstance();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wiring runs once the view exists because several steps post delayed work onto the
        // activity's decor view.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes are only listened for while the fragment is resumed.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must mirror the registration in onResume so the same listener is removed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The callback fires as soon as a value is written. The refresh is posted 50 ms later on the
     * decor view so titles and runtime settings are read after the preference widgets have applied
     * the value.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // ensure updating after preferences applied
        getActivity().getWindow().getDecorView().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // findPreference returns null for keys not on this screen, which
                            // updatePrefOnChange ignores. Any error is logged instead of thrown,
                            // so a single failing preference can't crash the screen.
                            updatePrefOnChange(sharedPreferences, findPreference(key));

                        } catch (final Throwable ex) {
                            AppContext.logger().wtf(this, "error updating preferences", ex);
                        }
                    }
                }, 50);
    }

    /**
     * Selects the storage file, attaches handlers to special preferences, and removes debug-only
     * and embed-mode entries when those modes are off. It then schedules the title refresh and
     * calls each set*Parameters helper, which share one AndroidPropertyStore and read initial
     * values from SharedStore.
     */
    private void init() {
        // get preference manager
        PreferenceManager prefManager = getPreferenceManager();

        // set preferences storage
        prefManager.setSharedPreferencesName(AndroidAppContext.getSharedPreferencesName(getActivity().getApplicationContext()));
        // Uses the same file name that AndroidPropertyStore opens below, so preference widgets and
        // the store see the same values. MODE_MULTI_PROCESS makes reads reload the file when
        // another process may have written it.
        prefManager.setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

        final Preference clearCache = findPreference("clearCache");
        if (clearCache != null) {
            clearCache.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // clearCacheDir reports success as a boolean. The toast reflects either
                        // outcome, and the click is consumed in both cases.
                        if (AppContext.getInstance().getCacheManager().clearCacheDir())
                            Toast.makeText(getActivity().getApplicationContext(), "Cache cleared", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(getActivity().getApplicationContext(), "Error while clearing cache", Toast.LENGTH_SHORT).show();

                        return true;
                    }
                }
            );
        }

        // Builds a debug info zip from the current window and hands it to the bug report screen.
        final Preference createDebugInfoZip = findPreference("createDebugInfoZip");
        if (createDebugInfoZip != null) {
            createDebugInfoZip.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Passes the activity's root view, which createDebugInfoZip wraps in a
                            // ViewBridge.
                            createDebugInfoZip(getActivity(), getActivity().getWindow().getDecorView().getRootView());
                            return true;
                        }
                    }
            );
        }

        final Preference openPrivacyPage = findPreference("openPrivacyPage");
        if (openPrivacyPage != null) {
            openPrivacyPage.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                // The privacy link is parsed as an intent URI, so the string
                                // resource may hold a plain URL or an intent: URI. A malformed
                                // value makes the click return false and opens nothing.
                                Intent intent = Intent.parseUri(getString(R.string.privacyLink), 0);
                                startActivity(intent);
                                return true;
                            } catch (URISyntaxException e) {
                                return false;
                            }
                        }
                    }
            );
        }


        final Preference upgradeVersionPreference = findPreference("upgradeVersion");
        if (upgradeVersionPreference != null) {
            // When the app was installed from a store, the upgrade option stays visible but is
            // disabled.
            if (AndroidInstallUtil.isInstalledFromMarket(getActivity())) {
                upgradeVersionPreference.setEnabled(false);
            }
            // "off" is always accepted. Other values are accepted directly when root or device
            // ownership is already present. Otherwise the value is still saved immediately, a
            // device-owner attempt is made if possible, and the outcome is checked later.
            upgradeVersionPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                if ("off".equals(newValue)) {
                    return true;
                }

                if (AndroidInstallUtil.checkRootAvailable() || AndroidInstallUtil.isApplicationIsDeviceOwner(getActivity())) {
                    return true;
                } else {
                    if (AndroidInstallUtil.isPossibleToSetAsDeviceOwner()) {
                        Toast.makeText(getActivity(), "try to set device owner", Toast.LENGTH_SHORT).show();
                        AndroidInstallUtil.tryToSetDeviceOwner();
                    }
                    // Ownership is rechecked 3000 ms later on the main thread, which gives the
                    // attempt time to take effect. On failure the list is reset to its first
                    // entry; the cast assumes the preference is a ListPreference.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> {
                        if (AndroidInstallUtil.isApplicationIsDeviceOwner(getActivity())) {
                            Toast.makeText(getActivity(), "set device owner success", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "something wrong", Toast.LENGTH_SHORT).show();
                            ((ListPreference)upgradeVersionPreference).setValueIndex(0);
                        }
                    }, 3000);
                }
                return true;
            });
        }

        // Enabling start-on-inactivity requires either the overlay permission or the interaction
        // listener service.
        final Preference startOnInactivityPreference = findPreference("startOnInactivity");
        if (startOnInactivityPreference != null) {
            startOnInactivityPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            // Turning the feature off needs no permission, so it is accepted at
                            // once.
                            if (Boolean.FALSE.equals(newValue)) {
                                return true;
                            }
                            // Enabling is accepted when drawing over other apps is already
                            // allowed.
                            if (AndroidUtil.canDrawOverlay(getActivity())) {
                                return true;
                            }
                            try {
                                // Opens the system overlay permission screen for this package. The
                                // method then returns false, so the switch stays off and the user
                                // must toggle it again after granting.
                                Intent overlayPermissionIntent = new Intent(ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                                startActivityForResult(overlayPermissionIntent, OVERLAY_PERMISSION_REQUEST_CODE);

                            } catch (ActivityNotFoundException e) {
                                // Where no overlay settings screen exists, a running interaction
                                // listener service is enough. Otherwise a dialog sends the user to
                                // accessibility settings, and falls back to the general settings
                                // screen if that cannot be started.
                                if (UserInteractionListenerService.isServiceRunning) {
                                    return true;
                                }
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("To enable this feature please turn on Interaction Listener Service")
                                        .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    startActivityForResult(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS), START_ACCESSIBILITY_SERVICE);
                                                } catch (Exception ex) {
                                                    startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), START_ACCESSIBILITY_SERVICE);
                                                }
                                            }
                                        }).show();
                            } catch (Exception ex) {
                            }
                            // Reached after either settings screen is launched, so enabling is
                            // declined for now.
                            return false;
                        }
                    });
        }

        // Changing the cache location moves the existing files before the new value is stored.
        final Preference cacheLocationPreference = findPreference("cacheLocation");
        if (cacheLocationPreference != null) {
            cacheLocationPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            // The move runs in MoveCacheTask. Returning false keeps the old value
                            // in the widget, and the task stores the new location only after the
                            // move succeeds.
                            new MoveCacheTask().execute(newValue.toString());
                            return false;
                        }
                    });
        }

        // The cast assumes "advanced" is a PreferenceCategory when present.
        PreferenceCategory advancedPrefGroup = (PreferenceCategory) findPreference("advanced");
        // Outside debug mode, four debug-only entries are removed, including the whole managed
        // console screen.
        if (advancedPrefGroup != null && !AppContext.getInstance().getSharedStore().isDebug()) {
            advancedPrefGroup.removePreference(findPreference("webViewDebug"));
            advancedPrefGroup.removePreference(findPreference("disableSignatureVerification"));
            PreferenceScreen manageConsole = (PreferenceScreen) findPreference("manageConsoleScreen");
            advancedPrefGroup.removePreference(manageConsole);
            advancedPrefGroup.removePreference(findPreference("recordLogsEnabled"));
        }

        // The current configuration's key decides whether the last-configuration label is shown;
        // with a null key the entry is removed.
        PlayerConfiguration conf = new PlayerConfiguration(AppContext.getInstance());
        PlayerConfInfo confInfo = conf.getCurConfInfo();
        PreferenceCategory playerPrefGroup = (PreferenceCategory) findPreference("player");
        if (playerPrefGroup != null) {
            if (confInfo.getKey() == null) {
                playerPrefGroup.removePreference(findPreference("conf.label"));
            } else { // update 'last configuration label' preference
                Preference confLabel = playerPrefGroup.findPreference("conf.label");
                // The title is fixed text, and the summary is read from the environment
                // configuration with "unknown" as the fallback.
                confLabel.setTitle("Last Configuration");
                confLabel.setSummary(AppContext.getInstance().getEnvConf().getString("conf.label", "unknown"));
            }
        }

        // The embed mode group stays only when embed mode is enabled.
        if (advancedPrefGroup != null && !AppContext.getInstance().getSharedStore().isEmbedModeEnabled()) {
            advancedPrefGroup.removePreference(findPreference("embedModeGroup"));
        }

        // init summary of each preference category or title
        // ensure updating after preferences applied
        getActivity().getWindow().getDecorView().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Only top-level children are visited here; initSummary recurses into
                        // categories on its own.
                        for (int i=0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                            Preference p = getPreferenceScreen().getPreference(i);
                            initSummary(p);
                        }
                    }
                },
                50);

        // Opens the same shared preferences file set on the manager above. The helpers write
        // through this store, while SharedStore supplies the initial widget states.
        AndroidPropertyStore propertyStore = new AndroidPropertyStore(getActivity(), AndroidAppContext.getSharedPreferencesName(getActivity()));
        SharedStore sharedStore = AppContext.getInstance().getSharedStore();

        setWebServerPrefsParameters(propertyStore, sharedStore);
        setThermometerPrefsParameters(propertyStore, sharedStore);
        setExtraValuePrefParameters();
        setLocalConfigPrefParameters(propertyStore);
        setWebViewPrefsParameters(propertyStore, sharedStore);
        setDeviceOwnerPrefsParameters();
        setUseLocalPropertiesPrefsParameters(propertyStore, sharedStore);
        setResetNextItemCountdownParameters(propertyStore, sharedStore);
        setVersionPrefsParameters();
        setAutoStartPrefsParameters(propertyStore, sharedStore);
        setForceNotificationsPrefsParameters(propertyStore, sharedStore);
        setOpenApiIntegrationSettingsActivity();
    }

    /**
     * Starts the custom API settings screen when the entry is clicked.
     */
    private void setOpenApiIntegrationSettingsActivity() {
        final Preference apiIntegrationSettingsPreference = findPreference("apiIntegrationSettings");
        if (apiIntegrationSettingsPreference != null) {
            apiIntegrationSettingsPreference.setOnPreferenceClickListener(
                    view -> {
                        startActivity(new Intent(getActivity(), CustomApiSettingsActivity.class));
                        return true;
                    });
        }
    }

    /**
     * Prepares titles recursively. Categories are walked at once, but nested PreferenceScreens get
     * a click listener that prepares their children only when the screen is opened. For each leaf,
     * the original title is recorded first. Then the managed console titles are refreshed, the
     * player id or name is appended, or the current value is shown through updatePrefSummary.
     */
    private void initSummary(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); i++) {
                initSummary(pCat.getPreference(i));
            }
        } else {
            if (p instanceof PreferenceScreen) {
                PreferenceScreen screen = (PreferenceScreen) p;
                screen.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // lazy load fragment components, so expand (init summary) all nested
                                // preferences on demand
                                PreferenceScreen screen = (PreferenceScreen) preference;
                                int prefCount = screen.getPreferenceCount();
                                for (int i = 0; i < prefCount; i++) {
                                    initSummary(screen.getPreference(i));
                                }
                                // Returning false lets Android continue with its default handling
                                // and open the nested screen.
                                return false;
                            }
                        });

            }
            // The title is recorded before anything below rewrites it. containsKey keeps a second
            // pass from recording an already suffixed title.
            if (!preferenceTitles.containsKey(p.getKey()) && !TextUtils.isEmpty(p.getTitle())) {
                preferenceTitles.put(p.getKey(), p.getTitle().toString());
            }
            // Both console keys rebuild all console titles at once, not just their own entry.
            if ("manageConsoleEnable".equals(p.getKey()) || "manageConsoleScreen".equals(p.getKey())) {
                updateManagedConsolePrefSummary(true);
            } else if ("playerId".equals(p.getKey())) {
                // Example: base title "Player ID" with id 42 gives "Player ID: 42". Reading the
                // base through getOriginTitle keeps repeated calls from stacking the suffix.
                p.setTitle(getOriginTitle(p) + ": "+ AppContext.getInstance().getPlayerInfo().getPlayerId());
            } else if ("playerName".equals(p.getKey())) {
                p.setTitle(getOriginTitle(p) + ": "+ AppContext.getInstance().getPlayerInfo().getPlayerName());
            } else {
                updatePrefSummary(p);
                // Custom dialog preferences refresh their title when their dialog closes, since
                // their values may change without this listener seeing it right away.
                if (p instanceof IDialogClosablePreference) {
                    final IDialogClosablePreference mp = (IDialogClosablePreference) p;
                    mp.setOnDialogCloseListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            updatePrefSummary(preference);
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the cached original title, and caches the current title on first use if it is
     * non-empty. Returns null for an untitled preference, which updatePrefSummary then leaves
     * untouched.
     */
    private CharSequence getOriginTitle(Preference p) {
        CharSequence title = preferenceTitles.get(p.getKey());
        if (title == null) {
            title = p.getTitle();
            if (!TextUtils.isEmpty(title)) {
                preferenceTitles.put(p.getKey(), title.toString());
            }
        }
        return title;
    }

    /**
     * Applies a stored change in two chains. The first refreshes titles, and for console, player
     * name and video mode keys also updates app state. The second pushes log recording,
     * keep-alive, screen-on, logger and server profile settings into the app context. A key can
     * match a branch in each chain.
     */
    private void updatePrefOnChange(SharedPreferences sharedPreferences, Preference p) {
        if (null == managedConsoleKeys) {
            managedConsoleKeys = new HashSet<String>(Arrays.asList("manageConsoleEnable", "manageConsoleUser", "manageConsolePassword", "manageConsolePort"));
        }
        // A null preference means the changed key has no entry on this screen.
        if (null == p) {
            // preference removed
            return;
        }

        final String key = p.getKey();
        // Any console key re-validates all four inputs first. The stored enable flag, which
        // validation may just have cleared, is then passed to the app context.
        if (managedConsoleKeys.contains(key)) {
            updateManagedConsolePrefSummary(false);
            boolean isConsoleEnabled = sharedPreferences.getBoolean("manageConsoleEnable", false);
            appContext.enableManageConsole(isConsoleEnabled, true);
        } else if ("playerId".equals(p.getKey())) {
            // Only a toast is shown; the stored value is not changed here.
            Toast.makeText(getActivity().getApplicationContext(), "Player ID can not be changed, discarding", Toast.LENGTH_LONG).show();
        } else if ("playerName".equals(p.getKey())) {
            // The edited name is handed to player info first, so the title shows the name as
            // player info returns it.
            String playerName = ((EditTextPreference)p).getText();
            AppContext.getInstance().getPlayerInfo().setPlayerName(playerName);
            p.setTitle(getOriginTitle(p) + ": "+ AppContext.getInstance().getPlayerInfo().getPlayerName());
        } else if ("videoTransitionsMode".equals(key)) {
            // The app re-resolves the mode before the title refresh, so an auto title shows the
            // newly resolved mode.
            appContext.updateVideoTransitionMode();
            updatePrefSummary(p);
        } else if ("videoLoopMode".equals(key)) {
            appContext.updateVideoLoopMode();
            updatePrefSummary(p);
        } else {
            updatePrefSummary(p);
        }
        // Runtime switches read their new value straight from the shared preferences, defaulting
        // to false.
        if ("recordLogsEnabled".equals(key)) {
            boolean isLogEnabled = sharedPreferences.getBoolean(key, false);
            appContext.enableLogRecording(isLogEnabled, true);
        } else if ("restartKeepAlive".equals(key)) {
            boolean isKeepAliveEnabled = sharedPreferences.getBoolean(key, false);
            appContext.enableRestartKeepAlive(isKeepAliveEnabled, true);
        } else if("keepScreenOn".equals(key)) {
            boolean isKeepScreenOn = sharedPreferences.getBoolean(key, false);
            appContext.keepScreenOn(isKeepScreenOn);
        } else if ("logDebug".equals(key)) {
            appContext.getLogger().setDebug(sharedPreferences.getBoolean(key, false));
        } else if ("logFilesCount".equals(key) || "logTotalSize".equals(key)) {
            // Both log size settings make the logger re-read its limits from the app context.
            appContext.getLogger().updateFromContext(appContext);
        } else if ("serverConfiguration".equals(key)) {
            // The chosen server profile held by ServerPreference replaces the environment's
            // profile configuration.
            EnvProfileConf serverConf = ((ServerPreference)p).getModel();
            appContext.getEnvConf().setProfileConf(serverConf);
        }
    }

    /**
     * Rebuilds the title as "Original (value)", or as just the original title when no value can be
     * shown. The value text comes from the first matching preference type. A few keys then
     * override it with formatted live values.
     */
    private void updatePrefSummary(Preference p) {
        CharSequence title = getOriginTitle(p);
        if (title != null) {
            // set new summary
            String value = null; // extract preference value as string
            if (p instanceof ListPreference) {
                CharSequence entry = ((ListPreference) p).getEntry();
                // Shows the human-readable entry rather than the stored value; null when the
                // stored value matches no entry.
                value = (entry != null) ? ((ListPreference) p).getEntry().toString() : null;
            } else if (p instanceof EditTextPreference) {
                value = ((EditTextPreference) p).getText();
            } else if (p instanceof TwoStatePreference) {
                // Two-state preferences show "on" or "off".
                value = ((TwoStatePreference) p).isChecked() ? "on" : "off";
            } else if (p instanceof ColorPreference) {
                value = ((ColorPreference) p).getColorLabel();
            } else if (p instanceof MultiSelectListPreference) {
                MultiSelectListPreference mp = (MultiSelectListPreference) p;
                // Maps each stored value to its display entry; the entry and value arrays are read
                // in step by index.
                Map<String, String> valueToTitle = new HashMap<String, String>();
                CharSequence[] titles = mp.getEntries();
                CharSequence[] values = mp.getEntryValues();
                for(int i = 0; i < values.length; i++) {
                    valueToTitle.put(values[i].toString(), titles[i].toString());
                }

                Set<String> selected = mp.getValues();
                StringBuilder valueText = new StringBuilder();
                if (selected.size() > 0) {
                    // Only the first few selections are listed. showCount starts at min(size, 4),
                    // drops after each appended title, and the loop stops once it goes negative.
                    // Example: 6 selected prints five titles and then ", ... ", while 3 selected
                    // prints all three with no ellipsis.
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
            } else if (p instanceof HourSchedulePreference) {
                HourSchedulePreference hp = (HourSchedulePreference) p;
                Map<String, String> valueToTitle = new HashMap<String, String>();
                CharSequence[] titles = hp.getEntries();
                CharSequence[] values = hp.getEntryValues();
                for(int i = 0; i < values.length; i++) {
                    valueToTitle.put(values[i].toString(), titles[i].toString());
                }

                Set<String> selected = hp.getValues();
                // An empty schedule is replaced by a single "00:30" entry written back into the
                // preference, so the schedule always holds at least one time.
                if (selected.isEmpty()) {
                    // add dummy entry 00:30
                    Set<String> s = new HashSet<>(1);
                    s.add("00:30");
                    hp.setValues(s);
                    selected = hp.getValues();
                }
                StringBuilder valueText = new StringBuilder();
                if (selected.size() > 0) {
                    // A TreeSet sorts the strings by text, which for zero-padded times like
                    // "08:00" and "12:30" is also time order. The same truncation as the list
                    // above follows.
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
            } else if (p instanceof ILabeledPreference) {
                // Labeled and server preferences supply their own display text.
                value = ((ILabeledPreference)p).getValueLabel();
            } else if (p instanceof ServerPreference) {
                value = ((ServerPreference)p).getModel().preferenceValue;
            }
            // The keys below replace the widget value with live values from the app context.
            if ("syncFrequency".equals(p.getKey())) {
                DecimalFormat decimalFormat = new DecimalFormat();
                decimalFormat.setMaximumFractionDigits(2);
                // translate from ms to m
                value = decimalFormat.format(AppContext.getInstance().getScreenUpdateInterval()/60000f);
            } else if ("startOnInactivityInterval".equals(p.getKey())) {
                // translate from ms to s
                value = Long.toString(AppContext.getInstance().getSharedStore().getStartOnInactivityInterval() / 1000);
            } else if ("videoTransitionsMode".equals(p.getKey())) {
                // In auto mode, or with no matching entry, the title shows the mode the app
                // resolved. Its text is lowercased, underscores become spaces and the first letter
                // is capitalized, so a mode printing SLOW_FADE shows "Auto : Slow fade".
                if (value == null || "AUTO".equals(((ListPreference)p).getValue())) {
                    StringBuilder valStr = new StringBuilder();
                    valStr.append(AndroidAppContext.getInstance().getVideoTransitionMode().toString().toLowerCase(Locale.getDefault()).replace('_', ' '));
                    valStr.setCharAt(0, Character.toUpperCase(valStr.charAt(0)));
                    valStr.insert(0, "Auto : ");
                    value = valStr.toString();
                } else {
                    // Otherwise the entry is cut before its first hyphen unless the hyphen is the
                    // first character, e.g. "Fade - smooth" becomes "Fade " with the trailing
                    // space kept.
                    int dividerIdx = value.indexOf('-');
                    if (dividerIdx > 0) {
                        value = value.substring(0, dividerIdx);
                    }
                }
            } else if ("videoLoopMode".equals(p.getKey())) {
                if (value == null || "AUTO".equals(((ListPreference)p).getValue())) {
                    StringBuilder valStr = new StringBuilder();
                    // Like the transition case, but underscores become slashes and the letter
                    // after the first slash is also capitalized, e.g. LOOP_ALL shows "Auto :
                    // Loop/All". Without a slash indexOf returns -1, so divIdx is 0 and only the
                    // first letter is raised.
                    String modeLabel = AndroidAppContext.getInstance().getVideoLoopMode().toString().toLowerCase(Locale.getDefault()).replace('_', '/');
                    valStr.append(modeLabel);
                    int divIdx = modeLabel.indexOf('/')+1;
                    if (divIdx > 0) {
                        valStr.setCharAt(divIdx, Character.toUpperCase(valStr.charAt(divIdx)));
                    }
                    valStr.setCharAt(0, Character.toUpperCase(valStr.charAt(0)));
                    valStr.insert(0, "Auto : ");
                    value = valStr.toString();
                } else {
                    int dividerIdx = value.indexOf('-');
                    if (dividerIdx > 0) {
                        value = value.substring(0, dividerIdx);
                    }
                }
            }
            if (value != null) {
                // Example: title "Keep screen on" with value "on" becomes "Keep screen on (on)".
                p.setTitle(title + " ("+value+")");
            } else {
                p.setTitle(title);
            }
        }
    }

    /**
     * Validates the managed console inputs and shows the outcome in the titles of the screen,
     * user, password and port entries. The console counts as enabled only when the switch is on,
     * user and password are non-empty and the port is positive; otherwise the switch is turned
     * off. When enabled, the four values are committed together.
     */
    private void updateManagedConsolePrefSummary(boolean init) {
        boolean enabled = false;
        PreferenceScreen manageCategory = (PreferenceScreen)getPreferenceScreen().findPreference("manageConsoleScreen");
        TwoStatePreference manageEnabled = (TwoStatePreference)manageCategory.findPreference("manageConsoleEnable");
        EditTextPreference manageUser = (EditTextPreference)manageCategory.findPreference("manageConsoleUser");
        EditTextPreference managePassword = (EditTextPreference)manageCategory.findPreference("manageConsolePassword");
        EditTextPreference managePort = (EditTextPreference)manageCategory.findPreference("manageConsolePort");

        // Base titles come from the cache, so the suffixes added below never pile up across calls.
        CharSequence screenTitle = getOriginTitle(manageCategory);
        CharSequence userTitle = getOriginTitle(manageUser);
        CharSequence passwordTitle = getOriginTitle(managePassword);

        if (manageEnabled.isChecked()) {
            boolean isUserEmpty = manageUser.getText().isEmpty();
            boolean isPasswordEmpty = managePassword.getText().isEmpty();

            // A missing user is reported ahead of a missing password. The screen title and toast
            // name only the first missing item, while each field's title shows its own problem.
            if (isUserEmpty) {
                screenTitle += " (off, missing user!)";
                userTitle += " (missing user!)";
                Toast.makeText(getActivity().getApplicationContext(), "Please enter user", Toast.LENGTH_LONG).show();
            } else {
                userTitle += " ("+manageUser.getText()+")";
            }
            if (isPasswordEmpty) {
                passwordTitle += " (missing password!)";
                if (!isUserEmpty) {
                    screenTitle += " (off, missing password!)";
                    Toast.makeText(getActivity().getApplicationContext(), "Please enter password", Toast.LENGTH_LONG).show();
                }
            } else {
                // The password itself is never shown; a set password appears as "(****)".
                passwordTitle += " (****)";
            }

            int port = -1;
            try {
                // A port outside 1024..49151, or text that is not a number, falls back to the
                // SharedStore default with a toast. For example, "80" and "abc" both end up as the
                // default.
                port = Integer.parseInt(managePort.getText());
                if (port < 1024 || port > 49151) {
                    throw new RuntimeException();
                }
            } catch (Exception ex) {
                port = SharedStore.PREF_MANAGE_CONSOLE_DEFPORT;
                Toast.makeText(getActivity().getApplicationContext(), "Invalid port value '"+managePort.getText()+"', should be 1025..49151. Using default "+port, Toast.LENGTH_LONG).show();
            }

            if (port > 0) {
                // The port actually used is written back into the field, so the stored text and
                // the displayed address agree.
                managePort.setText(Integer.toString(port));
                // The first element of the local address pair is the IP. When one exists it is
                // resolved to a host name; otherwise the literal "devicehost" is shown.
                String host = NetworkUtil.instance().getLocalIpAddress().first;
                if (!host.isEmpty()) {
                    host = NetworkUtil.instance().getHostName(host);
                } else {
                    host = "devicehost";
                }
                // Example: host "player-1" and port 8080 show " (http//player-1:8080)" after the
                // base title.
                managePort.setTitle(getOriginTitle(managePort) + " (http//"+host+":"+port+")");
            }

            // The screen reads "(on)" only when both credentials are present.
            if (!isUserEmpty && !isPasswordEmpty) {
                if (port > 0) {
                    enabled = true;
                    screenTitle += " (on)";
                } else {
                    screenTitle += " (off, can't bind to port)";
                }
            }

            // Turning the switch off when credentials are missing keeps the stored flag in line
            // with what can actually run.
            manageEnabled.setChecked(enabled);
        } else {
            // With the switch off, only the screen title changes, and user and password keep their
            // base titles.
            screenTitle += " (off)";
        }

        manageCategory.setTitle(screenTitle);
        manageUser.setTitle(userTitle);
        managePassword.setTitle(passwordTitle);
        if (enabled) {
            // update share preferences from child components
            SharedPreferences.Editor edit = manageCategory.getSharedPreferences().edit();
            edit.putBoolean("manageConsoleEnable", enabled);
            edit.putString("manageConsoleUser", manageUser.getText());
            edit.putString("manageConsolePassword", managePassword.getText());
            edit.putString("manageConsolePort", managePort.getText());
            edit.commit();
        }
    }

    /**
     * Static, needing only an activity and a view, so it can be called outside this fragment. When
     * the zip is ready, the callback starts the bug report activity with the zip File, which is
     * Serializable, as an intent extra.
     */
    public static void createDebugInfoZip(final Activity activity, View view) {
        final IView bridge = new ViewBridge(view);

        DebugInfoUtil.getDebugInfoZip(bridge, new DebugInfoUtil.ZipCallback() {
            @Override
            public void act(File zip) throws Exception {
                final Intent intent = new Intent(activity, BugReportActivity.class);
                intent.putExtra("com.evbetia.player.ZIP", zip);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Fetches the web server service client once and passes it to the two listeners that start,
     * stop or restart the server. The other helpers only mirror values into the property store.
     */
    private void setWebServerPrefsParameters(AndroidPropertyStore propertyStore, SharedStore sharedStore) {
        IEvbetiaWebServerServiceClient webServerServiceClient = AndroidAppContext.getInstance().getApplicationServices().getWebServerServiceClient();

        setWebServerPrefIpParameters();
        setWebServerPrefSwitchChangeListener(getActivity(), propertyStore, sharedStore, webServerServiceClient);
        setWebServerPrefPortChangeListener(getActivity(), propertyStore, sharedStore, webServerServiceClient);
        setWebServerPrefCounterChangeListener(propertyStore, sharedStore);
        setWebServerPrefCounterGoParamChangeListener(propertyStore, sharedStore);
        setWebServerPrefCounterStopParamChangeListener(propertyStore, sharedStore);
        setWebServerPrefCounterParamChangeListener(propertyStore, sharedStore);
        setWebServerPrefUseLocalPropertiesSwitchChangeListener(propertyStore, sharedStore);
    }

    private void setWebServerPrefIpParameters() {
        Preference ipPreference = findPreference(getString(R.string.pref_web_server_ip_key));
        if (ipPreference != null) {
            // The player's address info is set as the summary once at init and is not refreshed
            // later.
            String addressInfo = AppContext.getInstance().getPlayerInfo().getAddressInfo();
            ipPreference.setSummary(addressInfo);
        }
    }

    private void setWebServerPrefSwitchChangeListener(final Activity context,
                                                      final AndroidPropertyStore propertyStore,
                                                      final SharedStore sharedStore,
                                                      final IEvbetiaWebServerServiceClient webServerServiceClient) {
        SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_web_server_switch_key));
        if (switchPreference != null) {
            // The initial state comes from SharedStore, and changes are written to the property
            // store.
            switchPreference.setChecked(sharedStore.getPrefWebServerEnabled());
            switchPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (newValue instanceof Boolean) {
                                Boolean booleanValue = (Boolean) newValue;
                                propertyStore.putBoolean("webServerDefaultEnabled", booleanValue);

                                // On enable, the port is read back from the property store,
                                // defaulting to SharedStore's port, and the server is started on
                                // it.
                                if (booleanValue) {
                                    Integer port = propertyStore.getInt("webServerDefaultPort",
                                            AppContext.getInstance().getSharedStore().getPrefWebServerPort());
                                    webServerServiceClient.startWebServerService(context, port);
                                } else {
                                    webServerServiceClient.stopWebServerService(context);

                                    // After the server stops, the use-local-properties switch and
                                    // its stored flag are reset to off.
                                    setWebServerPrefDefaultState(propertyStore);
                                }

                                return true;
                            }

                            // Non-Boolean values are refused, leaving the stored value unchanged.
                            return false;
                        }
                    });
        }
    }

    private void setWebServerPrefPortChangeListener(final Activity context,
                                                    final AndroidPropertyStore propertyStore,
                                                    final SharedStore sharedStore,
                                                    final IEvbetiaWebServerServiceClient webServerServiceClient) {
        EditTextPreference portPreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_port_key));

        if (portPreference != null) {
            portPreference.setText(String.valueOf(sharedStore.getPrefWebServerPort()));
            portPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            try{
                                // The text must parse to an integer in 0..65535. Other numbers are
                                // refused with a warning, and non-numbers with an error log. An
                                // accepted value is stored and the server is restarted on it at
                                // once.
                                int value = Integer.parseInt((String) newValue);

                                if (value < 0 || value > 65535) {
                                    AppContext.logger().warn("SettingsActivity", "incorrect port number");
                                    return false;
                                }

                                propertyStore.putInt("webServerDefaultPort", value);

                                webServerServiceClient.restartWebServer(context, value);
                            } catch (NumberFormatException e){
                                appContext.getLogger().error("SettingsActivity", "web server port parse error", e);
                                return false;
                            }

                            return true;
                        }
                    });
        }
    }

    private void setWebServerPrefCounterChangeListener(final AndroidPropertyStore propertyStore,
                                                       final SharedStore sharedStore) {
        EditTextPreference counterPreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_key));
        if (counterPreference != null) {
            counterPreference.setText(String.valueOf(sharedStore.getPrefWebServerCounter()));
            counterPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            try{
                                // Any integer is accepted; non-numeric text is refused and logged,
                                // which keeps the old counter.
                                int value = Integer.parseInt((String) newValue);
                                propertyStore.putInt("webServerDefaultCounter", value);
                            } catch (NumberFormatException e){
                                appContext.getLogger().error("SettingsActivity", "web server counter parse error", e);
                                return false;
                            }

                            return true;
                        }
                    });
        }
    }

    private void setWebServerPrefCounterGoParamChangeListener(final AndroidPropertyStore propertyStore,
                                                              final SharedStore sharedStore) {
        EditTextPreference counterGoValuePreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_go_param_key));
        if (counterGoValuePreference != null) {
            counterGoValuePreference.setText(sharedStore.getPrefWebServerCounterGoParam());
            counterGoValuePreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Stored as free text without validation.
                            String value = (String) newValue;
                            propertyStore.putString("webServerCounterGoParam", value);
                            return true;
                        }
                    });
        }
    }

    private void setWebServerPrefCounterStopParamChangeListener(final AndroidPropertyStore propertyStore,
                                                                final SharedStore sharedStore) {
        EditTextPreference counterStopValuePreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_stop_param_key));
        if (counterStopValuePreference != null) {
            counterStopValuePreference.setText(sharedStore.getPrefWebServerCounterStopParam());
            counterStopValuePreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Stored as free text without validation.
                            String value = (String) newValue;
                            propertyStore.putString("webServerCounterStopParam", value);
                            return true;
                        }
                    });
        }
    }

    private void setWebServerPrefCounterParamChangeListener(final AndroidPropertyStore propertyStore,
                                                            final SharedStore sharedStore) {
        EditTextPreference counterValuePreference = (EditTextPreference) findPreference(getString(R.string.pref_web_server_counter_param_key));
        if (counterValuePreference != null) {
            counterValuePreference.setText(sharedStore.getPrefWebServerCounterParam());
            counterValuePreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Stored as free text without validation.
                            String value = (String) newValue;
                            propertyStore.putString("webServerCounterParam", value);
                            return true;
                        }
                    });
        }
    }

    private void setWebServerPrefUseLocalPropertiesSwitchChangeListener(final AndroidPropertyStore propertyStore,
                                                                        final SharedStore sharedStore) {
        SwitchPreference useLocalPropertiesSwitchPreference = (SwitchPreference) findPreference(getString(R.string.pref_web_server_use_local_properties_key));
        if (useLocalPropertiesSwitchPreference != null) {
            useLocalPropertiesSwitchPreference.setChecked(sharedStore.getPrefWebServerUseLocalPropertiesDefaultEnabled());
            useLocalPropertiesSwitchPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (newValue instanceof Boolean) {
                                Boolean booleanValue = (Boolean) newValue;
                                // Only Boolean values are stored; anything else is refused.
                                propertyStore.putBoolean("webServerUseLocalPropertiesDefaultEnabled", booleanValue);
                                return true;
                            }

                            return false;
                        }
                    });
        }
    }

    /**
     * Clears the use-local-properties switch and its stored flag; does nothing if the switch is
     * not on this screen.
     */
    private void setWebServerPrefDefaultState(AndroidPropertyStore propertyStore) {
        SwitchPreference useLocalPropertiesSwitchPreference = (SwitchPreference) findPreference(getString(R.string.pref_web_server_use_local_properties_key));
        if (useLocalPropertiesSwitchPreference != null) {
            useLocalPropertiesSwitchPreference.setChecked(false);
            propertyStore.putBoolean("webServerUseLocalPropertiesDefaultEnabled", false);
        }
    }

    /**
     * Wires the five thermometer settings. Each is initialized from SharedStore and written
     * through the property store.
     */
    private void setThermometerPrefsParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        setThermometerPrefSwitchChangeListener(propertyStore, sharedStore);
        setThermometerPrefEventPrefixChangeListener(propertyStore, sharedStore);
        setThermometerPrefFeverThresholdChangeListener(propertyStore, sharedStore);
        setThermometerPrefReadingThresholdChangeListener(propertyStore, sharedStore);
        setThermometerPrefEventsPauseChangeListener(propertyStore, sharedStore);
    }

    private void setThermometerPrefSwitchChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_thermometer_switch_key));
        if (switchPreference != null) {
            switchPreference.setChecked(sharedStore.getPrefThermometerEventsEnabled());
            switchPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (newValue instanceof Boolean) {
                                Boolean booleanValue = (Boolean) newValue;
                                // Only Boolean values are stored; anything else is refused.
                                propertyStore.putBoolean("thermometerEventsIntegrationDefaultEnabled", booleanValue);
                                return true;
                            }
                            return false;
                        }
                    });
        }
    }

    private void setThermometerPrefEventPrefixChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        EditTextPreference eventPrefixPreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_prefix_key));
        if (eventPrefixPreference != null) {
            eventPrefixPreference.setText(sharedStore.getPrefThermometerEventsPrefix());
            eventPrefixPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // The event prefix is stored as entered, with no validation.
                            String value = (String) newValue;
                            propertyStore.putString("thermometerEventsPrefix", value);
                            return true;
                        }
                    });
        }
    }

    private void setThermometerPrefFeverThresholdChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        EditTextPreference thresholdPreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_fever_threshold_key));
        if (thresholdPreference != null) {
            thresholdPreference.setText(String.valueOf(sharedStore.getPrefThermometerEventsFeverThreshold()));
            thresholdPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            try {
                                // Parsed as a float, so "37.5" is accepted. Non-numbers are
                                // refused and logged, which keeps the old threshold.
                                float value = Float.parseFloat((String) newValue);
                                propertyStore.putFloat("feverThermometerThreshold", value);
                            } catch (NumberFormatException e) {
                                appContext.getLogger().error("SettingsActivity", "thermometer fever threshold parse error", e);
                                return false;
                            }

                            return true;
                        }
                    });
        }
    }

    private void setThermometerPrefReadingThresholdChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        EditTextPreference thresholdPreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_reading_threshold_key));
        if (thresholdPreference != null) {
            thresholdPreference.setText(String.valueOf(sharedStore.getPrefThermometerEventsReadingThreshold()));
            thresholdPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            try {
                                // Same float rule as the fever threshold; refused input leaves the
                                // previous value in place.
                                float value = Float.parseFloat((String) newValue);
                                propertyStore.putFloat("readingThermometerThreshold", value);
                            } catch (NumberFormatException e) {
                                appContext.getLogger().error("SettingsActivity", "thermometer reading threshold parse error", e);
                                return false;
                            }

                            return true;
                        }
                    });
        }
    }

    private void setThermometerPrefEventsPauseChangeListener(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        EditTextPreference eventsPausePreference = (EditTextPreference) findPreference(getString(R.string.pref_thermometer_events_pause_key));
        if (eventsPausePreference != null) {
            eventsPausePreference.setText(String.valueOf(sharedStore.getPrefThermometerEventsPause()));
            eventsPausePreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            try {
                                // Whole numbers only, so "2.5" fails to parse and is refused.
                                int value = Integer.parseInt((String) newValue);
                                propertyStore.putInt("thermometerEventsPause", value);
                            } catch (NumberFormatException e) {
                                appContext.getLogger().error("SettingsActivity", "thermometer events pause parse error", e);
                                return false;
                            }

                            return true;
                        }
                    });
        }
    }

    private void setExtraValuePrefParameters() {
        Preference extraInfoPref = findPreference(getString(R.string.pref_extra_info_key));
        if (extraInfoPref != null) {
            extraInfoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the extra value screen on click.
                    startActivity(SettingsExtraValueActivity.newIntent(getActivity()));
                    return true;
                }
            });
        }
    }

    private void setLocalConfigPrefParameters(final AndroidPropertyStore propertyStore) {
        Preference localConfig = findPreference(getString(R.string.pref_local_config_key));
        if (localConfig != null) {
            SharedStore sharedStore = AppContext.getInstance().getSharedStore();
            // Paths are stored relative to external storage. The chooser opens at the external
            // root plus the stored relative path.
            String externalDirectoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            localConfig.setSummary(getLocalConfigSummary(sharedStore));
            localConfig.setOnPreferenceClickListener(preference -> {
                SimpleFileDialog folderChoose = new SimpleFileDialog(getActivity(), "FolderChoose",
                        selectedPath -> {
                    // Keeps the part after the last occurrence of the external root and appends
                    // "/". Example: root "/storage/emulated/0" and selection
                    // "/storage/emulated/0/evbetia/cfg" store "/evbetia/cfg/". The summary is then
                    // re-read through SharedStore.
                    String relativePath = selectedPath.substring(selectedPath.lastIndexOf(externalDirectoryPath)
                            + externalDirectoryPath.length()) + "/";
                    propertyStore.putString("localConfigPath", relativePath);
                    localConfig.setSummary(getLocalConfigSummary(sharedStore));
                });
                folderChoose.chooseFileOrDirectory(externalDirectoryPath + sharedStore.getLocalConfigPath());
                return true;
            });
        }
    }

    /**
     * Removes every "/evbetia" from the stored path for display, e.g. "/evbetia/cfg/" shows as
     * "/cfg/". Null or empty paths are returned unchanged.
     */
    private String getLocalConfigSummary(SharedStore sharedStore) {
        String summaryText = sharedStore.getLocalConfigPath();
        String extraPathPart = "/evbetia";
        if (!TextUtils.isEmpty(summaryText) && summaryText.contains(extraPathPart)) {
            summaryText = summaryText.replace(extraPathPart, "");
        }
        return summaryText;
    }

    /**
     * Wires the two web view settings: trusting all SSL and the custom user agent.
     */
    private void setWebViewPrefsParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        setWebViewPrefTrustAllSsl(propertyStore, sharedStore);
        setWebViewPrefCustomUserAgent(propertyStore);
    }

    private void setWebViewPrefTrustAllSsl(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        SwitchPreference switchPreference = (SwitchPreference) findPreference(getString(R.string.pref_webview_trust_ssl_key));
        if (switchPreference != null) {
            switchPreference.setChecked(sharedStore.getPrefWebViewTrustAllSSL());
            switchPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> {
                    if (newValue instanceof Boolean) {
                        Boolean booleanValue = (Boolean) newValue;
                        propertyStore.putBoolean("webviewTrustAllSSL", booleanValue);
                        return true;
                    }
                    return false;
                }
            );
        }
    }

    private void setWebViewPrefCustomUserAgent(final AndroidPropertyStore propertyStore) {
        // Looked up by a literal key rather than a string resource.
        EditTextPreference editTextPreference = (EditTextPreference) findPreference("pref_webview_custom_user_agent_key");
        if (editTextPreference != null) {
            editTextPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> {
                    String userAgent = (String) newValue;
                    propertyStore.putString("webviewCustomUserAgent", userAgent);
                    // The summary only says whether a custom agent is set, never its text. It is
                    // changed only on edits, not at init.
                    if (!TextUtils.isEmpty(userAgent)) {
                        editTextPreference.setSummary("Custom User Agent");
                    } else {
                        editTextPreference.setSummary("Default User Agent");
                    }
                return true;
                }
            );
        }
    }

    private void setDeviceOwnerPrefsParameters() {
        Preference deviceOwnerDeletePref = findPreference("pref_delete_device_owner_key");
        if (deviceOwnerDeletePref != null) {
            deviceOwnerDeletePref.setOnPreferenceClickListener(preference -> {
                // clearDeviceOwnerApp is used only above Android M (API 23). It throws a
                // SecurityException, which is a RuntimeException, when the app is not device
                // owner, and this is caught and reported.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    try {
                        DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (dpm != null) {
                            dpm.clearDeviceOwnerApp(getActivity().getPackageName());
                            Toast.makeText(getActivity(), "device owner deleted", Toast.LENGTH_LONG).show();
                            return true;
                        }
                    } catch (RuntimeException e) {
                        Toast.makeText(getActivity(), "player not a device owner, cancelling", Toast.LENGTH_LONG).show();
                        AppContext.logger().warn(this, "player not a device owner: ", e);
                    }
                } else {
                    Toast.makeText(getActivity(), "Android OS is too old, cancelling", Toast.LENGTH_LONG).show();
                }
                // Returned when removal failed, when the system is too old, or when no policy
                // manager is available.
                return false;
            });
        }
    }

    private void setUseLocalPropertiesPrefsParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        SwitchPreference switchPreference = (SwitchPreference) findPreference("useLocalProperties");
        if (switchPreference != null) {
            // The initial state comes from SharedStore, and changes are written to the property
            // store under the same key.
            switchPreference.setChecked(sharedStore.getPrefUseLocalProperties());
            switchPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> {
                    if (newValue instanceof Boolean) {
                        Boolean booleanValue = (Boolean) newValue;
                        propertyStore.putBoolean("useLocalProperties", booleanValue);
                        return true;
                    }
                    return false;
                }
            );
        }
    }

    private void setResetNextItemCountdownParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        SwitchPreference switchPreference = (SwitchPreference) findPreference("resetNextItemCountdown");
        if (switchPreference != null) {
            // The initial state comes from SharedStore; only Boolean changes are stored.
            switchPreference.setChecked(sharedStore.getPrefResetNextItemCountdown());
            switchPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> {
                    if (newValue instanceof Boolean) {
                        Boolean booleanValue = (Boolean) newValue;
                        propertyStore.putBoolean("resetNextItemCountdown", booleanValue);
                        return true;
                    }
                    return false;
                }
            );
        }
    }

    /**
     * The summary changes only in debug builds or when the package name contains "signagetest". It
     * then shows the version name plus a short package tag; otherwise the screen's own summary
     * stays.
     */
    protected void setVersionPrefsParameters() {
        Preference playerVersionPreference = findPreference("playerVersion");
        if (playerVersionPreference != null) {
            try {
                String packageName = getActivity().getPackageName();
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
                String versionText = " " + pInfo.versionName;
                if (AppContext.getInstance().getSharedStore().isDebug() || packageName.contains("signagetest")) {
                    // Example: "com.example.signagetest.android.player" becomes
                    // "example.signagetest", giving " <versionName> dev (example.signagetest)"
                    // formatted through the versionLabel string. Lookup failures leave the summary
                    // as it was.
                    packageName = packageName.replace("com.", "").replace(".android.player", "").replace(".player", "");
                    versionText += " dev ("+packageName+")";
                    playerVersionPreference.setSummary(getString(R.string.versionLabel, versionText));
                }
            } catch (Exception ignored) {}
        }
    }

    protected void setAutoStartPrefsParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        SwitchPreference autoStartPreference = (SwitchPreference) findPreference("startAtBoot");
        if (autoStartPreference != null) {
            // The switch reflects SharedStore's auto-start flag; only Boolean changes are stored.
            autoStartPreference.setChecked(sharedStore.isAutoStart());
            autoStartPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> {
                    if (newValue instanceof Boolean) {
                        Boolean booleanValue = (Boolean) newValue;
                        propertyStore.putBoolean("startAtBoot", booleanValue);
                        return true;
                    }
                    return false;
                }
            );
        }
    }

    protected void setForceNotificationsPrefsParameters(final AndroidPropertyStore propertyStore, final SharedStore sharedStore) {
        SwitchPreference forceNotificationPreference = (SwitchPreference) findPreference("forceNotifications");
        if (forceNotificationPreference != null) {
            // The switch reflects SharedStore's flag; only Boolean changes are stored.
            forceNotificationPreference.setChecked(sharedStore.isForceNotifications());
            forceNotificationPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> {
                    if (newValue instanceof Boolean) {
                        Boolean booleanValue = (Boolean) newValue;
                        propertyStore.putBoolean("forceNotifications", booleanValue);
                        return true;
                    }
                    return false;
                }
            );
        }
    }

    /**
     * Moves the cache off the main thread behind a progress dialog that cannot be cancelled.
     * doInBackground does the move and the preference write. onPostExecute either reports the
     * failure or reloads the cache location preference.
     */
    private class MoveCacheTask extends AsyncTask<String, Void, Void> {
        Throwable exception = null;
        /**
         * The dialog is built when the task object is created, which happens on the main thread in
         * the change listener.
         */
        ProgressDialog progress = new ProgressDialog(getActivity());
        @Override
        protected void onPreExecute() {
            progress.setTitle("Moving");
            progress.setMessage("Wait while moving old cache files to the new location...");
            progress.setCancelable(false);
            progress.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Exactly one argument, the new storage location, is expected; any other count
                // fails through the same error path.
                if (params.length != 1) {
                    throw new RuntimeException("params size should be exactly 1");
                }
                String newStorage = params[0];
                IAndroidAppContext appContext = AndroidAppContext.getInstance();
                // The destination is the cache directory derived from the chosen storage. The
                // preference is written only if the move does not throw, so a failed move leaves
                // the old location stored.
                appContext.getCacheManager().moveCacheDir(appContext.getCacheDirectory(newStorage));

                SharedPreferences.Editor edit = getPreferenceManager().getSharedPreferences().edit();
                edit.putString("cacheLocation", newStorage);
                // commit writes synchronously, which is acceptable on this worker thread and
                // ensures the value is stored before onPostExecute reads it back.
                edit.commit();

            } catch (Throwable ex) {
                // Any Throwable is kept for onPostExecute, which runs on the main thread where a
                // toast can be shown.
                exception = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progress.dismiss();
            if (exception != null) {
                // On failure the widget keeps its old value, because the change listener returned
                // false.
                Toast.makeText(getActivity(), "Failed to move cache directory: " + exception.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                // update view
                final CacheLocationPreference cacheLocationPreference = (CacheLocationPreference) findPreference("cacheLocation");
                // Reloads the widget from the persisted value, since the change listener returned
                // false and the widget never took the new value itself.
                cacheLocationPreference.onSetInitialValue(true, null);
            }
        }
    }
}
