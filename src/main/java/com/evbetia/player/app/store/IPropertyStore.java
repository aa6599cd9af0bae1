/*
 * Declares typed reads that take a caller's default, typed writes, string set access, and raw get,
 * remove and getAll by key. SharedStore reaches the stored preferences through it.
 */
package com.evbetia.player.app.store;

import java.util.Map;
import java.util.Set;

/**
 * Typed key/value store: backed by a map (PropertyStore) or by Android SharedPreferences
 * (AndroidPropertyStore).
 */
public interface IPropertyStore {

	String getString(String key, String defValue);

	/**
	 * The one-argument form takes no default, so what it returns for a missing key is up to the
	 * implementation.
	 */
	String getString(String key);

	Set<String> getStringSet(String key, Set<String> defValues);

	void putStringSet(String key, Set<String> values);

	Boolean getBoolean(String key, Boolean defaultValue);

	Long getLong(String key, Long defaultValue);

	Integer getInt(String key, Integer defValue);

	Float getFloat(String key, Float defaultValue);

	boolean contains(String key);

	void putString(String key, String value);

	void putLong(String key, long value);

	void putInt(String key, int value);

	void putFloat(String key, float value);

	void putBoolean(String key, boolean value);

	Object get(String key);

	void remove(String key);

	Map<String, ?> getAll();
}
