/*
 * Shows one settings page loaded from a preference XML resource given in the arguments. Clicks on
 * its "prefBackButton" preference are routed to the parent fragment's goBack. It must be created
 * through newInstance, so that the resource id is in the arguments before onCreate loads the page
 * and then wires the back preference.
 */
package com.evbetia.player.app.presentation.ui.settings;

import android.os.Bundle;
import android.preference.Preference;

import androidx.annotation.Nullable;

public class InnerSettingsScreenFragment extends BaseSettingsFragment {

    public static final String PREF_RES_ID = "PREF_RES_ID";

    public static InnerSettingsScreenFragment newInstance(final int preferencesResId) {
        final InnerSettingsScreenFragment fragment = new InnerSettingsScreenFragment();
        final Bundle args = new Bundle();
        args.putInt(PREF_RES_ID, preferencesResId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bundle.getInt returns 0 for a missing key, so a missing argument or a zero id loads
        // nothing. The fragment then shows no preferences, and the back lookup finds nothing.
        if (getArguments() != null && getArguments().getInt(PREF_RES_ID) != 0) {
            addPreferencesFromResource(getArguments().getInt(PREF_RES_ID));
        }

        initBackListener();
    }

    private void initBackListener() {
        final Preference cacheControlPreference = findPreference("prefBackButton");
        if (cacheControlPreference != null) {
            cacheControlPreference.setOnPreferenceClickListener(preference -> {
                // The parent fragment is the host whose child fragment manager added this page.
                // When there is no parent, instanceof is false and the click only gets consumed.
                if (getParentFragment() instanceof ISettingsScreensClickListener) {
                    ((ISettingsScreensClickListener) getParentFragment()).goBack();
                }

                // Returning true marks the click as handled, even when no suitable parent exists.
                return true;
            });
        }
    }
}
