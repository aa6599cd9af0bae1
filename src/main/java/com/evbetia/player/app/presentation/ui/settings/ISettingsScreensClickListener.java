/*
 * Callbacks that child settings pages use to make their host change the visible screen.
 */
package com.evbetia.player.app.presentation.ui.settings;

import com.evbetia.player.app.data.models.InnerSettingsType;

public interface ISettingsScreensClickListener {

    void goBack();

    void openInnerSettingsScreen(InnerSettingsType type);

    void openSendBugReportScreen();
}
