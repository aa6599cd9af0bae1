/*
 * Every read goes through get, which fetches the raw stored object, and the typed getters convert
 * whatever type they find. Sets are joined to text and split back with
 * PropertyStore.SET_SEPARATOR, and numbers and booleans are parsed from text. A missing key, or
 * empty text, gives the caller's default. A null string put, or a null or empty set put, removes
 * the key. Each write opens its own editor.
 */
package com.evbetia.player.app.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * IPropertyStore over Android SharedPreferences. Preference screens store numbers as text, so the
 * typed getters accept both the typed and the text form. Writes are committed at once, so flags
 * set just before the process is killed (fast restart) survive it.
 */
public class AndroidPropertyStore implements IPropertyStore {

    private final SharedPreferences preferences;

    public AndroidPropertyStore(Context context, String prefsName) {
        this(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE));
    }

    public AndroidPropertyStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    @Override
    public String getString(String key, String defValue) {
        Object value = get(key);
        if (value == null) {
            return defValue;
        }
        if (value instanceof Set) {
            // An unchecked cast, since SharedPreferences only stores string sets; the items are
            // joined in the set's iteration order.
            return String.join(PropertyStore.SET_SEPARATOR, (Set<String>) value);
        }
        return value.toString();
    }

    @Override
    public String getString(String key) {
        return getString(key, null);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        Object value = get(key);
        if (value instanceof Set) {
            // Returns the stored set itself. SharedPreferences forbids modifying it, so callers
            // have to copy it before changing it.
            return (Set<String>) value;
        }
        // Text form: split treats the separator as a regular expression, while String.join uses it
        // literally. Empty pieces are dropped, LinkedHashSet keeps the order and duplicates
        // collapse.
        if (value instanceof String && !((String) value).isEmpty()) {
            Set<String> result = new LinkedHashSet<>();
            for (String item : ((String) value).split(PropertyStore.SET_SEPARATOR)) {
                if (!item.isEmpty()) {
                    result.add(item);
                }
            }
            return result;
        }
        return defValues;
    }

    @Override
    public void putStringSet(String key, Set<String> values) {
        // An empty set is stored as no key, so a later read returns the caller's default rather
        // than an empty set.
        if (values != null && !values.isEmpty()) {
            // Copied, so later changes to the caller's set do not reach this edit.
            preferences.edit().putStringSet(key, new LinkedHashSet<>(values)).commit();
        } else {
            remove(key);
        }
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String && !((String) value).isEmpty()) {
            // Any text other than "true" in any letter case reads as false, for example "yes" or
            // "1".
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            // Any stored number type converts; a stored float 2.7 reads as 2 because longValue
            // truncates.
            return ((Number) value).longValue();
        } else if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ex) {
                // Text that cannot be parsed, such as "12a", throws instead of returning the
                // default.
                throw new RuntimeException("expected long value for property '" + key + "'", ex);
            }
        }
        return defaultValue;
    }

    @Override
    public Integer getInt(String key, Integer defValue) {
        // Goes through getLong, so both text and number types are accepted. The range check then
        // makes "3000000000" throw instead of wrapping around.
        Long value = getLong(key, null);
        if (value == null) {
            return defValue;
        }
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            throw new RuntimeException("int value out of limits for property '" + key + "'");
        }
        return value.intValue();
    }

    @Override
    public Float getFloat(String key, Float defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        } else if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                // Accepts anything Float.parseFloat does, for example "1.5" or "1e3".
                return Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException ex) {
                throw new RuntimeException("expected float value for property '" + key + "'", ex);
            }
        }
        return defaultValue;
    }

    @Override
    public boolean contains(String key) {
        // True for any stored type, including text that the typed getters would reject.
        return preferences.contains(key);
    }

    @Override
    public void putString(String key, String value) {
        // A null value removes the key, so getString then returns the caller's default; an empty
        // string is stored as it is.
        if (value != null) {
            preferences.edit().putString(key, value).commit();
        } else {
            remove(key);
        }
    }

    @Override
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    @Override
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    @Override
    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).commit();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    @Override
    public Object get(String key) {
        // Reading the raw object avoids the ClassCastException that the type-specific
        // SharedPreferences getters throw when the stored type differs.
        return preferences.getAll().get(key);
    }

    @Override
    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    @Override
    public Map<String, ?> getAll() {
        return preferences.getAll();
    }
}
