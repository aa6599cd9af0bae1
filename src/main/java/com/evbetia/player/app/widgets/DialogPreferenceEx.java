/*
 * A DialogPreference base class whose getPersisted* reads go through an AndroidPropertyStore that
 * wraps the manager's SharedPreferences, instead of through the framework's typed getters. The
 * store is created when the preference is attached, so these reads work only after attachment.
 * Writes still use the inherited persist methods.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.evbetia.player.app.store.AndroidPropertyStore;

public class DialogPreferenceEx extends DialogPreference {

    
    AndroidPropertyStore properties;
    
    public DialogPreferenceEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        // Created before the super call because the framework's attach step sets the initial
        // value, which calls the getPersisted* overrides below.
        properties = new AndroidPropertyStore(preferenceManager.getSharedPreferences());
        super.onAttachedToHierarchy(preferenceManager);
    }

    @Override
    public boolean getPersistedBoolean(boolean defaultReturnValue) {
        // Each getter looks up this preference's key in the store.
        return properties.getBoolean(getKey(), defaultReturnValue);
    }

    @Override
    public int getPersistedInt(int defaultReturnValue) {
        return properties.getInt(getKey(), defaultReturnValue);
    }

    @Override
    public float getPersistedFloat(float defaultReturnValue) {
        return properties.getFloat(getKey(), defaultReturnValue);
    }

    @Override
    public long getPersistedLong(long defaultReturnValue) {
        return properties.getLong(getKey(), defaultReturnValue);
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        return properties.getString(getKey(), defaultReturnValue);
    }
}
