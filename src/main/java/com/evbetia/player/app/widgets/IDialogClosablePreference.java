/*
 * The listener is fired by the implementing dialog when it closes, and is used for that instead of
 * for clicks.
 */
package com.evbetia.player.app.widgets;

import android.preference.Preference;

/**
 * A dialog preference that tells a listener when its dialog closes.
 */
public interface IDialogClosablePreference {

    void setOnDialogCloseListener(Preference.OnPreferenceClickListener listener);
}
