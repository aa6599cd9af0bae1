/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry
 * here serves. Only the members the player calls. There is no Remote Config backend: the values
 * are the in-app defaults read from the XML resource given to setDefaultsAsync (a
 * <defaultsMap> of <entry><key/><value/></entry>), and fetchAndActivate completes without
 * changing them.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    /**
     * The instance of the default FirebaseApp, whose context reads the defaults; while that app is
     * not initialized, defaults can not be read.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        if (instance.context == null) {
            // When the default FirebaseApp is not initialized, this logs and returns an instance
            // with no context, so its resource defaults fail to load; a later call tries again.
            // The library's getInstance throws IllegalStateException instead.
            try {
                instance.context = FirebaseApp.getInstance().getApplicationContext();
            } catch (IllegalStateException e) {
                Log.w(TAG, "default FirebaseApp is not initialized: " + e.getMessage());
            }
        }
        return instance;
    }

    /** Reads the defaults from the XML resource; the task fails when it can not be read. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        if (context == null) {
            return Tasks.forException(new IllegalStateException("no application context to read defaults from"));
        }
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String element = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    element = parser.getName();
                    if ("entry".equals(element)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(element)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(element)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key, value != null ? value : "");
                    }
                    element = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "can not read defaults from resource " + resourceId, e);
            return Tasks.forException(e);
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(read);
        }
        return Tasks.forResult(null);
    }

    /** Defaults given as a map (a test's own call: the values a Remote Config backend would hold). */
    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        synchronized (defaults) {
            defaults.clear();
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Nothing is fetched, as there is no backend: the task succeeds with false (no newly activated
     * values), and the defaults stay in force.
     */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Kept but read by nothing here; in the library these settings set the fetch timeout and
        // the minimum fetch interval.
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public String getString(String key) {
        synchronized (defaults) {
            String value = defaults.get(key);
            return value != null ? value : DEFAULT_VALUE_FOR_STRING;
        }
    }

    /** "true", "1", "yes", "on" (any case) are true; a missing key or any other value is false. */
    public boolean getBoolean(String key) {
        String value;
        synchronized (defaults) {
            value = defaults.get(key);
        }
        if (value == null) {
            return DEFAULT_VALUE_FOR_BOOLEAN;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true": case "1": case "yes": case "on":
                return true;
            default:
                return false;
        }
    }
}
