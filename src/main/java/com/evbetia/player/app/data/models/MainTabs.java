/*
 * Describes each main tab by a position index, an icon drawable resource and a title string
 * resource, read through plain getters.
 */
package com.evbetia.player.app.data.models;

import com.evbetia.android.player.R;

public enum MainTabs {
    HOME(0, R.drawable.ic_home, R.string.home_title),
    SETTINGS(1, R.drawable.ic_settings, R.string.settingsLabel),
    LOG_IN(2, R.drawable.ic_account, R.string.log_in),
    SCREEN_KEY(3, R.drawable.ic_screen_key, R.string.screen_key_title);

    private final int position;
    private final int imageRes;
    private final int textRes;

    /**
     * position is stored explicitly, though for every constant here it equals ordinal().
     */
    MainTabs(int position, int imageRes, int textRes) {
        this.position = position;
        this.imageRes = imageRes;
        this.textRes = textRes;
    }

    public int getPosition() {
        return position;
    }

    public int getImageRes() {
        return imageRes;
    }

    public int getTextRes() {
        return textRes;
    }
}
