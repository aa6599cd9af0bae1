/*
 * Edits a preference whose stored value may be a String or a long and always shows it as text, so
 * numeric settings can be edited in a text field. Writes use the inherited behavior and store
 * strings.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EditTextAllowLongPreference extends EditTextPreference {

    @Override
    public String getPersistedString(String defaultReturnValue) {
        // When the preference does not persist, the caller's default is returned unchanged.
        if (!shouldPersist()) {
            return defaultReturnValue;
        }

        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();

        try {
            // SharedPreferences.getString throws ClassCastException when the key holds a
            // non-string value, which falls through to the long read.
            return preferences.getString(getKey(), defaultReturnValue);
        } catch (ClassCastException ex) {
            // Do nothing here
        }

        // The default is parsed as a long, e.g. "30" gives 30; null or text like "abc" gives 0.
        long defVal = 0;
        if (defaultReturnValue != null) {
            try {
                defVal = Long.valueOf(defaultReturnValue);
            } catch (NumberFormatException e) {
                // Do nothing here
            }
        }

        // For example, a stored long 5000 returns "5000".
        return String.valueOf(preferences.getLong(getKey(), defVal));
    }

    
    public EditTextAllowLongPreference(Context context) {
        super(context);
    }
    public EditTextAllowLongPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    public EditTextAllowLongPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
