/*
 * Hosts the player's main navigation: a tab layout on regular screens or a navigation rail on
 * shelf screens, with each selection swapping a fragment into one container. onCreate resolves the
 * shared app context first, then picks the layout, wires listeners, and runs startup in init.
 * Startup applies preference overrides from intent extras and a local config, then may launch
 * ViewerActivity for fast restart, upgrade restart or auto-start. The public open* methods usually
 * select a tab or rail item so the listeners load the fragment, while the *Immediately variants
 * load it directly. Login state from the user service decides tab labels, rail menus and which
 * login fragment appears.
 */
package com.evbetia.player.app.presentation.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigationrail.NavigationRailView;
import com.google.android.material.tabs.TabLayout;
import com.evbetia.android.player.R;
import com.evbetia.player.app.App;
import com.evbetia.player.app.ViewerActivity;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.data.models.LocalConfig;
import com.evbetia.player.app.data.models.MainTabs;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.presentation.ui.onboarding.WelcomeActivity;
import com.evbetia.player.app.presentation.ui.settings.SettingsFragment;
import com.evbetia.player.app.presentation.utils.ShelfScreenUtils;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.LocalConfigurationManager;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.BackgroundLaunchPermissionHandler;

import de.akquinet.android.androlog.Log;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

public class EntryActivityNewGen extends AppCompatActivity implements IMainScreensListener {

    /**
     * Intent action that suppresses the auto-start and upgrade-restart launch of the viewer in
     * init; a fast restart still launches.
     */
    private static final String ACTION_SHOW_NO_AUTOSTART = "view.noautostart";

    private IAndroidAppContext androidAppContext;
    private ILogger appContextLogger;
    private SharedStore sharedStore;
    private TabLayout tabLayout;
    private NavigationRailView navigationRailView;

    /**
     * Last "player.preferences" extra applied, so a repeated identical intent is not re-applied;
     * reset to null whenever an intent carries none.
     */
    private String lastOverrideParameters = null;
    /**
     * Cleared by init when it enters the launch branch; the auto-start part of that branch only
     * fires while this is still true.
     */
    private boolean firstStart = true;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity starts. Only RESULT_OK refreshes the UI. On shelf screens the
     * rail menu is rebuilt for the new login state and the home fragment is swapped in directly.
     * Otherwise the tab labels are refreshed first and the home tab is selected, so its listener
     * opens the fragment.
     */
    private ActivityResultLauncher<Intent> loginSsoResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    if (ShelfScreenUtils.isShelfScreen(this)) {
                        updateShelfNavigation();
                        openHomeScreenImmediately();
                    } else {
                        updateHomeTabText();
                        updateLoginTabText();
                        openHomeScreen();
                    }
                }
            });

    /**
     * Holds the overlay-permission flow used by the auto-start menu item; onActivityResult
     * forwards results to it and onDestroy releases it.
     */
    private final BackgroundLaunchPermissionHandler launchPermissionHandler = new BackgroundLaunchPermissionHandler(this);

    public static Intent newIntent(Context context) {
        return new Intent(context, EntryActivityNewGen.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come first: every later step reads androidAppContext, appContextLogger or
        // sharedStore.
        initDependencies();

        if (ShelfScreenUtils.isShelfScreen(this)) {
            setContentView(R.layout.activity_entry_new_gen_shelf);
        } else {
            setContentView(R.layout.activity_entry_new_gen);
        }

        // Views must be found before listeners are attached, and checkActiveTab runs last so its
        // tab or rail selection reaches those listeners. init also calls initNavigation, which
        // sets rail visibility before the open* methods test it.
        initViews();
        initListeners();
        init();
        updateShelfNavigation();
        updateHomeTabText();
        updateLoginTabText();
        checkActiveTab();

        // Onboarding is started on top of this activity, which stays created underneath.
        if (!sharedStore.getPrefOnboardingIsShown()) {
            startActivity(WelcomeActivity.newIntent(this));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        appContextLogger.trace(this, "onNewIntent " + intent.getAction());

        // A new intent may carry a changed "player.preferences" extra; identical extras are
        // skipped inside overridePreferences.
        overridePreferences(intent);

        boolean isFastRestart = androidAppContext.clearFastRestart();

        if (AppContext.logger().isDebug(this)) {
            if (isFastRestart) {
                AppContext.logger().debug(this, "EntryActivity onNewIntent: fast restart requested by configuration");
            }
        }

        // The viewer starts on a fast restart or on an explicit "startPlay" action; any other
        // action only re-applies preferences.
        if (isFastRestart || "startPlay".equals(intent.getAction()))
            startPlay(isFastRestart);
    }

    /**
     * Open home screen
     */
    @Override
    public void openHomeScreen() {
        // Selecting the tab fires the tab listener, which loads the fragment. An already selected
        // tab is left alone, and onTabReselected does nothing.
        if (tabLayout != null) {
            TabLayout.Tab homeTab = tabLayout.getTabAt(MainTabs.HOME.getPosition());
            if (homeTab != null && !homeTab.isSelected()) {
                homeTab.select();
            }
        }

        // The rail is driven only while visible, that is on shelf screens. setSelectedItemId fires
        // the rail listener, which ignores items already checked.
        if (navigationRailView != null && navigationRailView.getVisibility() == View.VISIBLE) {
            navigationRailView.setSelectedItemId(R.id.home);
        }
    }

    /**
     * Open home screen fragment directly, without going through the navigation views.
     */
    @Override
    public void openHomeScreenImmediately() {
        openHomeScreenFragment();
    }

    /**
     * Open screen key screen
     */
    @Override
    public void openPlayScreenKeyScreen() {
        // Selects the HOME position, not SCREEN_KEY. The tab listener then opens the screen key
        // fragment when not on a shelf screen and logged out, and the home fragment otherwise. The
        // direct call after it replaces either with the screen key fragment. Nothing happens on
        // the tab path when home is already selected.
        if (tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(MainTabs.HOME.getPosition());
            if (tab != null && !tab.isSelected()) {
                tab.select();
                openPlayScreenKeyScreenImmediately();
            }
        }

        if (navigationRailView != null && navigationRailView.getVisibility() == View.VISIBLE) {
            navigationRailView.setSelectedItemId(R.id.play_screen_key);
        }
    }

    /**
     * Open screen key fragment directly, without going through the navigation views.
     */
    @Override
    public void openPlayScreenKeyScreenImmediately() {
        openPlayScreenKeyScreenFragment();
    }

    /**
     * Open settings screen
     */
    @Override
    public void openSettingsScreen() {
        if (tabLayout != null) {
            TabLayout.Tab settingsTab = tabLayout.getTabAt(MainTabs.SETTINGS.getPosition());
            if (settingsTab != null && !settingsTab.isSelected()) {
                settingsTab.select();
            }
        }

        if (navigationRailView != null && navigationRailView.getVisibility() == View.VISIBLE) {
            navigationRailView.setSelectedItemId(R.id.settings);
        }
    }

    /**
     * Open login screen
     */
    @Override
    public void openLogInScreen() {
        if (tabLayout != null) {
            TabLayout.Tab logInTab = tabLayout.getTabAt(MainTabs.LOG_IN.getPosition());
            if (logInTab != null && !logInTab.isSelected()) {
                logInTab.select();
            }
        }

        if (navigationRailView != null && navigationRailView.getVisibility() == View.VISIBLE) {
            navigationRailView.setSelectedItemId(R.id.log_in);
        }
    }

    /**
     * Open login fragment directly, without going through the navigation views.
     */
    @Override
    public void openLogInScreenImmediately() {
        openLogInScreenFragment();
    }

    /**
     * Open more screen
     */
    @Override
    public void openMoreScreen() {
        // Only the rail has a more item, so on tab-layout screens this does nothing.
        if (navigationRailView != null && navigationRailView.getVisibility() == View.VISIBLE) {
            navigationRailView.setSelectedItemId(R.id.more);
        }
    }

    @Override
    public void openMoreScreenImmediately() {
        openMoreScreenFragment();
    }

    /**
     * Change home tab's properties based on current state.
     */
    @Override
    public void updateHomeTabText() {
        String tabName;
        int drawable;

        // On shelf screens this still touches tabLayout even though initNavigation hides it there.
        TabLayout.Tab homeTab = tabLayout.getTabAt(MainTabs.HOME.getPosition());

        if (homeTab != null) {
            // When logged out the home tab doubles as the screen key tab, matching the tab
            // listener, which opens the screen key fragment for HOME in that state.
            if (androidAppContext.getUserService().isLoggedIn()) {
                tabName = getString(R.string.home_title);
                drawable = R.drawable.ic_home;
            } else {
                tabName = getString(R.string.screen_key_title);
                drawable = R.drawable.ic_screen_key;
            }

            homeTab.setText(tabName);
            homeTab.setIcon(drawable);
        }
    }

    /**
     * Change login tab's text based on current state.
     */
    @Override
    public void updateLoginTabText() {
        String tabName;

        TabLayout.Tab loginTab = tabLayout.getTabAt(MainTabs.LOG_IN.getPosition());

        if (loginTab != null) {
            if (androidAppContext.getUserService().isLoggedIn()) {
                tabName = androidAppContext.getUserService().getUser().loginName;

                // Login names longer than five characters are cut to five plus an ellipsis, e.g.
                // "administrator" becomes "admin..."; "alice" stays as is.
                if (tabName.length() > 5) {
                    tabName = tabName.substring(0, 5) + "...";
                }
            } else {
                tabName = getString(R.string.log_in);
            }

            loginTab.setText(tabName);
        }
    }

    /**
     * Update navigation menu for shelf screens
     */
    @Override
    public void updateShelfNavigation() {
        // Has no effect on tab-layout screens. On shelf screens the rail menu is swapped for the
        // one matching the login state.
        if (ShelfScreenUtils.isShelfScreen(this)) {
            if (androidAppContext.getUserService().isLoggedIn()) {
                showLogoutShelfMenu();
            } else {
                showLoginShelfMenu();
            }
        }
    }

    /**
     * Open log in via SSO screen
     */
    @Override
    public void loginViaSso(String accessKey) {
        // The SSO activity's outcome comes back through loginSsoResultLauncher, which refreshes
        // navigation only on RESULT_OK.
        Intent intent = SsoLoginActivity.Companion.createIntent(this, accessKey);
        loginSsoResultLauncher.launch(intent);
    }

    @Override
    public void showMoreMenu(View moreView) {
        ImageView button = moreView.findViewById(R.id.button_more);

        if (button != null) {
            // The popup is rebuilt on every click, so the auto-start item always reflects the
            // current store value and permission.
            button.setOnClickListener(view -> {
                PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.home_screen_more_menu, popupMenu.getMenu());

                MenuItem autoStart = popupMenu.getMenu().findItem(R.id.auto_start_menu_item);
                setAutoStart(autoStart);

                popupMenu.show();
            });
        }
    }

    /**
     * Update autostart in popupmenu
     *
     * @param autoStart is the popupMenu's menuItem
     */
    private void setAutoStart(MenuItem autoStart) {
        // The checked state is synced only when background launch is allowed. If the permission is
        // missing but auto-start is stored as on, the user is told and the stored flag is turned
        // off. If both are off, the item keeps its inflated default.
        boolean isAutoStart = getSharedStore().isAutoStart();
        if (AndroidUtil.canBackgroundLaunch(this)) {
            autoStart.setChecked(isAutoStart);
        } else if (isAutoStart) {
            Toast.makeText(this, "Start player automatically feature was disabled due to missing permission ", Toast.LENGTH_SHORT).show();
            setAutoStart(autoStart, false);
        }
        autoStart.setOnMenuItemClickListener(item -> {
            // The item is a toggle: turning it on needs background-launch permission. Without it
            // the overlay permission is requested, and the stored state follows the permission
            // actually held afterwards, not the request's success flag.
            if (!item.isChecked()) {
                if (AndroidUtil.canBackgroundLaunch(getApplicationContext())) {
                    setAutoStart(autoStart, true);
                } else {
                    launchPermissionHandler.requestOverlayPermission((success, data) -> {
                        boolean hasPermission = AndroidUtil.canBackgroundLaunch(getApplicationContext());
                        setAutoStart(autoStart, hasPermission);
                        if (!hasPermission) {
                            String msg;
                            // success with no permission gets the "unexpected error" message, and
                            // a declined request gets the instruction to grant it.
                            if (success) {
                                msg = "Unexpected error, launch permission is not granted";
                            } else {
                                msg = "To enable auto start feature, please grant the permission";
                            }
                            getAppContext().displayMessage(getApplicationContext(), msg, Color.RED);
                        }
                    });
                }
            } else {
                setAutoStart(autoStart, false);
            }
            // Returning false leaves the click unconsumed.
            return false;
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also handed to the permission handler.
        launchPermissionHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        launchPermissionHandler.destroy();
    }

    private void setAutoStart(MenuItem item, boolean isChecked) {
        // The menu item and the stored flag are always written together, so they cannot drift
        // apart through this path.
        item.setChecked(isChecked);
        getSharedStore().setAutoStart(isChecked);
    }

    @Override
    public void startPlay(boolean isFastRestart) {
        appContextLogger.info(this, "startPlay");

        Intent intent = new Intent(this, ViewerActivity.class);

        // dismiss the start screen when configured to do so
        if (sharedStore.isDismissStartScreen()) {
            // With dismiss enabled, this activity finishes itself and the viewer is launched with
            // CLEAR_TOP.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
        }

        if (isFastRestart) {
            if (appContextLogger.isDebug(this))
                appContextLogger.debug(this, "EntryActivity startPlay: setting fast restart action for viewer");
            // Fast restart is marked both on the viewer intent and in the app context.
            ViewerActivity.setFastRestart(intent);
            androidAppContext.setFastRestart();
        }

        startActivity(intent);
    }

    private void initDependencies() {
        androidAppContext = AndroidAppContext.getInstance();
        appContextLogger = androidAppContext.getLogger();
        sharedStore = androidAppContext.getSharedStore();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.navigation_panel);
        navigationRailView = findViewById(R.id.navigation_rail_view);
    }

    private void initListeners() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                if (position == MainTabs.HOME.getPosition()) {
                    if (!ShelfScreenUtils.isShelfScreen(EntryActivityNewGen.this)
                            && !androidAppContext.getUserService().isLoggedIn()) {
                        openPlayScreenKeyScreenFragment();
                    } else {
                        openHomeScreenFragment();
                    }
                } else if (position == MainTabs.SETTINGS.getPosition()) {
                    openSettingsScreenFragment();
                } else if (position == MainTabs.LOG_IN.getPosition()) {
                    openLogInScreenFragment();
                } else if (position == MainTabs.SCREEN_KEY.getPosition()) {
                    openPlayScreenKeyScreenFragment();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        navigationRailView.setOnItemSelectedListener(item -> {
            if (!item.isChecked()) {
                switch (item.getItemId()) {
                    case R.id.home:
                        openHomeScreenFragment();
                        return true;
                    case R.id.log_in:
                        openLogInScreenFragment();
                        return true;
                    case R.id.more:
                        openMoreScreenFragment();
                        return true;
                    case R.id.play_screen_key:
                        openPlayScreenKeyScreenFragment();
                        return true;
                    case R.id.settings:
                        openSettingsScreenFragment();
                        return true;
                }
            }
            return false;
        });
    }

    private void init() {
        // Startup cancels the pending start alarm and stops the guard monitor before deciding
        // whether to launch the viewer.
        App.cancelStartAlarm();

        androidAppContext.getApplicationServices().getGuardMonitor().guardMonitorStop(getApplicationContext());

        // Extras are applied before the screen key is logged and before checkLocalConfig, so a
        // non-empty local config screen key overrides one from the intent.
        overridePreferences(getIntent());

        appContextLogger.info(this, "onCreate action=" + getIntent().getAction());

        String screenKey = sharedStore.getScreenKey();
        appContextLogger.info(this, "entry initial screen key=" + screenKey);

        // Posted to the decor view, so screen services are initialized after onCreate returns, not
        // during it.
        getWindow().getDecorView().post(() -> {
            androidAppContext.initScreenServices();
        });

        // These flags are read once here. onNewIntent reads the fast-restart flag again for later
        // intents.
        boolean isFastRestart = androidAppContext.clearFastRestart();
        boolean isUpgradeRestart = androidAppContext.clearUpgradeRestart();

        if (appContextLogger.isDebug(this)) {
            if (isFastRestart) {
                appContextLogger.debug(this, "EntryActivity fast restart requested by configuration");
            } else {
                appContextLogger.debug(this, "EntryActivity fast restart requested: false");
            }
        }

        // launch viewer activity
        if (isFastRestart || isUpgradeRestart || (sharedStore.isAutoStart() && firstStart)) {
            firstStart = false;
            if (isFastRestart || !ACTION_SHOW_NO_AUTOSTART.equals(getIntent().getAction())) {
                startPlay(isFastRestart);
            }
        }

        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Installs a process-wide handler that logs and reports the crash, asks App for a
                // fast start, then kills the process. Each step has its own try, so a failed
                // report still leaves the restart request and the kill to run.
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        try {
                            Log.wtf(this, "uncaught global exception", e);
                            System.out.println("killing process due to uncaught exception");
                            androidAppContext.reportUnexpectedError(null, "uncaught global exception", e);
                        } catch (Throwable ignore) {
                        }

                        try {
                            App.requestFastStart(getApplicationContext(), 2000);
                        } catch (Throwable restartError) {
                            System.out.println("request restart failed");
                        }
                        Process.killProcess(Process.myPid());
                    }
                });
            }
        });

        // initNavigation must run before onCreate calls checkActiveTab, whose rail selection only
        // happens when the rail is visible.
        checkLocalConfig();
        initNavigation();
    }

    /**
     * Update some player preferences according to the given parameters.
     */
    private void overridePreferences(Intent intent) {
        String parameter;

        // Without extras, or without the "player.preferences" key, the cache is reset and nothing
        // is changed.
        if (intent.getExtras() != null) {
            parameter = intent.getExtras().getString("player.preferences");
        } else {
            parameter = null;
        }

        if (parameter == null) {
            appContextLogger.trace(this, "overridePreferences: no extra params, skip");
            lastOverrideParameters = null;
            return;
        }

        // An unchanged parameter string is skipped; a different one replaces the cache before
        // parsing.
        if (lastOverrideParameters != null) {
            if (lastOverrideParameters.equals(parameter)) {
                appContextLogger.trace(this, "overridePreferences: parameters did not change (got '" + parameter + "')");
                return;
            }
        }

        lastOverrideParameters = parameter;

        appContextLogger.trace(this, "overridePreferences: got parameters '" + lastOverrideParameters + "'");

        try {
            // The value is a semicolon-separated list of key=value pairs, turned into lines for
            // Properties. For example "startAtBoot=true;recordLogsEnabled=false" yields two
            // entries.
            parameter = parameter.replace(';', '\n');
            Properties properties = new Properties();
            properties.load(new StringReader(parameter));

            // Entries come from a Hashtable, so their order is unspecified. Keys must match the
            // case labels exactly, and unknown keys are ignored.
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {

                String k = entry.getKey().toString();
                String v = entry.getValue().toString();

                switch (k) {
                    case "screeenkey":
                        appContextLogger.info(this, "overriding preference screen key = "
                                + v);
                        sharedStore.setScreenKey(v);
                        break;
                    case "startAtBoot":
                        // Boolean.parseBoolean gives true only for "true" in any letter case, so
                        // "1" or "yes" disables auto-start.
                        boolean enabled = Boolean.parseBoolean(v);
                        appContextLogger.info(this, "overriding preference autostart = "
                                + enabled);
                        sharedStore.setAutoStart(enabled);
                        break;
                    case "recordLogsEnabled":
                        enabled = Boolean.parseBoolean(v);
                        androidAppContext.enableLogRecording(enabled, false);
                        break;
                }
            }

        } catch (Exception e) {
            appContextLogger.warn(this, "error parsing override parameters " + e);
        }
    }

    /**
     * @return SharedStore object
     */
    private SharedStore getSharedStore() {
        // Looked up through the singleton on each call instead of using the sharedStore field.
        return getAppContext().getSharedStore();
    }

    private IAndroidAppContext getAppContext() {
        return AndroidAppContext.getInstance();
    }

    /**
     * Apply a local config, if present: its screen key always, its parameters key
     * and parameters name only when none is stored yet.
     */
    private void checkLocalConfig() {
        LocalConfig localConfig = LocalConfigurationManager.checkAndGetLocalConfigWithCustomPath();

        // A null result means no local config was found, and stored values stay unchanged.
        if (localConfig != null) {
            if (!TextUtils.isEmpty(localConfig.getScreenKey())) {
                sharedStore.setScreenKey(localConfig.getScreenKey());
            }

            if (!TextUtils.isEmpty(localConfig.getParametersKey())
                    && TextUtils.isEmpty(sharedStore.getContentParamsKey())) {
                sharedStore.setContentParamsKey(localConfig.getParametersKey());
            }

            if (!TextUtils.isEmpty(localConfig.getParametersName())
                    && TextUtils.isEmpty(sharedStore.getContentParamsName())) {
                sharedStore.setContentParamsName(localConfig.getParametersName());
            }
        }
    }

    /**
     * Check user's logged-in state and decide which tab is active.
     */
    private void checkActiveTab() {
        // Logged-in users get the home fragment directly. Others go through navigation, whose
        // listener opens LogInFragment because the user is logged out.
        if (androidAppContext.getUserService().isLoggedIn()) {
            openHomeScreenImmediately();
        } else {
            openLogInScreen();
        }
    }

    /**
     * Show the navigation rail on shelf screens and the tab layout otherwise.
     */
    private void initNavigation() {
        boolean isShelfScreen = ShelfScreenUtils.isShelfScreen(this);

        if (isShelfScreen) {
            tabLayout.setVisibility(View.GONE);
            navigationRailView.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            navigationRailView.setVisibility(View.GONE);
        }
    }

    private void showLogoutShelfMenu() {
        // The old items are cleared first because inflating adds items to the existing menu
        // instead of replacing them.
        navigationRailView.getMenu().clear();
        navigationRailView.inflateMenu(R.menu.main_navigation_log_out_menu);
    }

    private void showLoginShelfMenu() {
        navigationRailView.getMenu().clear();
        navigationRailView.inflateMenu(R.menu.main_navigation_log_in_menu);
    }

    /**
     * Run home screen fragment
     */
    private void openHomeScreenFragment() {
        Fragment fragment = HomeFragment.newInstance();
        runFragment(fragment);
    }

    /**
     * Run settings screen fragment
     */
    private void openSettingsScreenFragment() {
        Fragment fragment = SettingsFragment.newInstance();
        runFragment(fragment);
    }

    /**
     * Run play screen key screen fragment
     */
    private void openPlayScreenKeyScreenFragment() {
        Fragment fragment = PlayScreenKeyFragment.newInstance();
        runFragment(fragment);
    }

    /**
     * Run logged-in screen fragment or logged-out screen fragment depending on current state
     */
    private void openLogInScreenFragment() {
        if (androidAppContext.getUserService().isLoggedIn()) {
            // The login destination depends on state: LoggedInFragment after login, LogInFragment
            // before.
            runFragment(LoggedInFragment.Companion.newInstance());
        } else {
            runFragment(LogInFragment.newInstance());
        }
    }

    /**
     * Run the more screen fragment.
     */
    private void openMoreScreenFragment() {
        Fragment fragment = MoreFragment.newInstance();
        runFragment(fragment);
    }

    /**
     * Replaces whatever the container holds with the given framework fragment. The transaction is
     * not added to the back stack, so back navigation leaves the activity instead of returning to
     * the previous screen.
     */
    private void runFragment(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
