/*
 * Shows one preference screen whose XML resource id comes from the fragment arguments, then wires
 * the entries it knows to open inner screens. onCreate loads that resource first and then attaches
 * click listeners to whichever known keys the loaded screen contains. Each listener forwards to
 * the parent fragment through ISettingsScreensClickListener. Finally the screen_dimensions entry
 * gets a summary built from the display metrics.
 */
package com.evbetia.player.app.presentation.ui.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.util.DisplayMetrics;

import com.evbetia.android.player.R;
import com.evbetia.player.app.data.models.InnerSettingsType;

public class SettingsScreenFragment extends BaseSettingsFragment {

    /**
     * Argument key for the preference XML resource id that onCreate loads.
     */
    public static final String PREF_RES_ID = "PREF_RES_ID";

    /**
     * A public no-argument constructor lets Android recreate the fragment; the screen choice
     * survives through the arguments Bundle.
     */
    public SettingsScreenFragment() {

    }

    public static SettingsScreenFragment newInstance(int prefScreenResId) {
        SettingsScreenFragment fragment = new SettingsScreenFragment();
        Bundle args = new Bundle();
        args.putInt(PREF_RES_ID, prefScreenResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getInt returns 0 for a missing key, so 0 means no screen is loaded and every later
        // findPreference finds nothing.
        if (getArguments() != null && getArguments().getInt(PREF_RES_ID) != 0) {
            addPreferencesFromResource(getArguments().getInt(PREF_RES_ID));
        }

        // Must run after addPreferencesFromResource, because findPreference only searches
        // preferences that are already loaded.
        initInnerSettingsListener();
    }

    /**
     * The null checks let one fragment serve several XML screens, since each screen holds only
     * some of these keys. A click is reported as handled by returning true even when the parent is
     * not a listener, and then nothing opens.
     */
    private void initInnerSettingsListener() {
        Preference cacheControlPref = findPreference("cacheControlGroup");
        if (cacheControlPref != null) {
            cacheControlPref.setOnPreferenceClickListener(preference -> {
                if (getParentFragment() instanceof ISettingsScreensClickListener) {
                    ((ISettingsScreensClickListener) getParentFragment()).openInnerSettingsScreen(InnerSettingsType.CACHE_CONTROL);
                }
                return true;
            });
        }

        Preference videoTransitionTunePref = findPreference("videoTransitionTune");
        if (videoTransitionTunePref != null) {
            videoTransitionTunePref.setOnPreferenceClickListener(preference -> {
                if (getParentFragment() instanceof ISettingsScreensClickListener) {
                    ((ISettingsScreensClickListener) getParentFragment()).openInnerSettingsScreen(InnerSettingsType.VIDEO_TRANSITION_TUNE);
                }
                return true;
            });
        }

        Preference externalInterfacesPref = findPreference("externalInterfacesGroup");
        if (externalInterfacesPref != null) {
            externalInterfacesPref.setOnPreferenceClickListener(preference -> {
                if (getParentFragment() instanceof ISettingsScreensClickListener) {
                    ((ISettingsScreensClickListener) getParentFragment()).openInnerSettingsScreen(InnerSettingsType.EXTERNAL_INTERFACES);
                }
                return true;
            });
        }

        Preference eventTransitionOverridePref = findPreference("eventTransitionOverride");
        if (eventTransitionOverridePref != null) {
            eventTransitionOverridePref.setOnPreferenceClickListener(preference -> {
                if (getParentFragment() instanceof ISettingsScreensClickListener) {
                    ((ISettingsScreensClickListener) getParentFragment()).openInnerSettingsScreen(InnerSettingsType.EVENT_TRANSITION_OVERRIDE);
                }
                return true;
            });
        }

        Preference webpagePref = findPreference("webpage");
        if (webpagePref != null) {
            webpagePref.setOnPreferenceClickListener(preference -> {
                if (getParentFragment() instanceof ISettingsScreensClickListener) {
                    ((ISettingsScreensClickListener) getParentFragment()).openInnerSettingsScreen(InnerSettingsType.WEBPAGE);
                }
                return true;
            });
        }

        // Unlike the literal keys above, this key and the bug report key are read from string
        // resources.
        Preference serverPref = findPreference(getString(R.string.pref_web_server_key));
        if (serverPref != null) {
            serverPref.setOnPreferenceClickListener(preference -> {
                if (getParentFragment() instanceof ISettingsScreensClickListener) {
                    ((ISettingsScreensClickListener) getParentFragment()).openInnerSettingsScreen(InnerSettingsType.WEB_SERVER);
                }
                return true;
            });
        }

        Preference sendBugReportPref = findPreference(getString(R.string.pref_send_bug_report_key));
        if (sendBugReportPref != null) {
            sendBugReportPref.setOnPreferenceClickListener(preference -> {
                if (getParentFragment() instanceof ISettingsScreensClickListener) {
                    ((ISettingsScreensClickListener) getParentFragment()).openSendBugReportScreen();
                }
                return true;
            });
        }

        // Runs last, after all listeners are set, and does nothing on screens without a
        // screen_dimensions entry.
        showScreenDimensions();
    }

    private void showScreenDimensions() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Divides pixels by density to get dp: 1920 px at density 3.0 gives 640 dp. Despite its
        // name, dpi holds this height in dp.
        final float dpi = dm.heightPixels / dm.density;
        final float dpw = dm.widthPixels / dm.density;
        final String data = getString(R.string.dimension) +
                " dpHeight: " + dpi +
                " dpWidth: " + dpw +
                " density: " + dm.density +
                " densityDpi: " + dm.densityDpi +
                " pxHeight: " + dm.heightPixels +
                " pxWidth: " + dm.widthPixels;

        Preference preference = findPreference("screen_dimensions");
        if (preference != null) {
            preference.setSummary(data);
        }
    }
}
