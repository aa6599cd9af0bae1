/*
 * Hosts the settings area. A navigation view or a navigation rail picks a top-level preference
 * page, and that page is shown in the child container. Top-level pages replace the container
 * without a back stack entry. Inner settings pages and the bug report screen are added with
 * addToBackStack, so goBack, which child pages call through ISettingsScreensClickListener, returns
 * from them to the page beneath. The player page is shown as soon as the view is created.
 */
package com.evbetia.player.app.presentation.ui.settings;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.evbetia.android.player.R;
import com.evbetia.player.app.data.models.InnerSettingsType;

public class SettingsFragment extends Fragment implements ISettingsScreensClickListener {

    /**
     * Only one of navigationView and navigationRailView may exist in the inflated layout, so
     * either may be null. initListeners checks each one.
     */
    private NavigationView navigationView;
    private NavigationRailView navigationRailView;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_new_gen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initListeners();
        initAdapter();
        init();
        // Shows the player page at startup through the same path that navigation uses, so no back
        // stack entry is made.
        startFirstFragment();
    }

    @Override
    public void goBack() {
        // Pops the newest back stack entry, which is an inner page or the bug report screen. With
        // an empty back stack, nothing changes.
        getChildFragmentManager().popBackStack();
    }

    @Override
    public void openInnerSettingsScreen(final InnerSettingsType type) {
        // Stays 0 for any type not listed in the switch, and the check below then opens nothing.
        int preferenceResId = 0;

        switch (type) {
            case CACHE_CONTROL:
                preferenceResId = R.xml.cache_control_settings;
                break;
            case VIDEO_TRANSITION_TUNE:
                preferenceResId = R.xml.video_transition_tune_settings;
                break;
            case EXTERNAL_INTERFACES:
                preferenceResId = R.xml.external_interfaces_settings;
                break;
            case EVENT_TRANSITION_OVERRIDE:
                preferenceResId = R.xml.event_transitions_settings;
                break;
            case WEBPAGE:
                preferenceResId = R.xml.web_browser_settings;
                break;
            case WEB_SERVER:
                preferenceResId = R.xml.web_server_settings;
                break;
        }

        if (preferenceResId != 0) {
            // For example, CACHE_CONTROL loads cache_control_settings into a new inner page.
            // Because of the back stack entry, its back preference later returns to the page it
            // replaced.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.container, InnerSettingsScreenFragment.newInstance(preferenceResId))
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void openSendBugReportScreen() {
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, SendBugReportFragment.newInstance())
                .addToBackStack(null)
                .commit();
    }

    private void initViews(final View root) {
        navigationView = root.findViewById(R.id.navigation_view);
        navigationRailView = root.findViewById(R.id.navigation_rail_view);
    }

    private void initListeners() {
        if (navigationRailView != null) {
            navigationRailView.setOnItemSelectedListener(this::onNavigationItemSelected);
        }

        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
        }
    }

    private void initAdapter() {

    }

    private void init() {

    }

    private boolean onNavigationItemSelected(final MenuItem item) {
        // Selecting the item that is already checked returns false and leaves the current page as
        // it is, instead of rebuilding it.
        if (item.isChecked()) {
            return false;
        }

        switch (item.getItemId()) {
            case R.id.player:
                runFragment(SettingsScreenFragment.newInstance(R.xml.player_settings));

                // Returning true lets the navigation view mark the tapped item as selected.
                return true;
            case R.id.connectivity:
                runFragment(SettingsScreenFragment.newInstance(R.xml.connectivity_settings));

                return true;
            case R.id.display:
                runFragment(SettingsScreenFragment.newInstance(R.xml.display_settings));

                return true;
            case R.id.reliability:
                runFragment(SettingsScreenFragment.newInstance(R.xml.reliability_settings));

                return true;
            case R.id.logs:
                runFragment(SettingsScreenFragment.newInstance(R.xml.logs_settings));

                return true;
            case R.id.start_mode:
                runFragment(SettingsScreenFragment.newInstance(R.xml.start_mode_settings));

                return true;
            case R.id.advanced:
                runFragment(SettingsScreenFragment.newInstance(R.xml.advanced_settings));

                return true;
            case R.id.play_sync:
                runFragment(SettingsScreenFragment.newInstance(R.xml.play_sync_settings));

                return true;
            case R.id.play_mode:
                runFragment(SettingsScreenFragment.newInstance(R.xml.play_mode_settings));

                return true;
        }

        // Ids without a matching case are not handled, and the current page stays.
        return false;
    }

    private void startFirstFragment() {
        runFragment(SettingsScreenFragment.newInstance(R.xml.player_settings));
    }

    private void runFragment(final Fragment fragment) {
        // No addToBackStack here, so switching between top-level pages leaves no history for
        // goBack to return through.
        getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
