/*
 * Callbacks a host activity implements so its fragments can switch screens, start playback, show
 * the more menu and refresh navigation labels. HomeFragment and MoreFragment reach it by casting
 * getActivity().
 */
package com.evbetia.player.app.presentation.ui;

import android.view.View;

public interface IMainScreensListener {

    void openPlayScreenKeyScreen();

    void startPlay(boolean isPausedStart);

    void openPlayScreenKeyScreenImmediately();

    void openHomeScreenImmediately();

    void openLogInScreenImmediately();

    void openMoreScreenImmediately();

    void openHomeScreen();

    void openSettingsScreen();

    void openLogInScreen();

    void openMoreScreen();

    void loginViaSso(String ssoType);

    void showMoreMenu(View view);

    void updateLoginTabText();

    void updateHomeTabText();
    void updateShelfNavigation();
}
