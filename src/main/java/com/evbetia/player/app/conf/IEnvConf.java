/*
 * Declares typed lookups in which the caller always supplies the fallback value. There are two
 * families of them, plain and conf-prefixed, plus an untyped object lookup. It also gives access
 * to the three underlying stores and holds a current and a last profile that callers can set.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;

/**
 * Environment configuration: the loaded configuration, the stored preferences and the defaults,
 * looked up under the current environment profile.
 */
public interface IEnvConf {

    String getString(String key, String defaultValue);

    Boolean getBool(String key, Boolean defaultValue);

    Long getLong(String key, Long defaultValue);

    Float getFloat(String key, Float defaultValue);

    String getConfString(String key, String defaultValue);

    Boolean getConfBool(String key, Boolean defaultValue);

    Long getConfLong(String key, Long defaultValue);

    Float getConfFloat(String key, Float defaultValue);

    Object getConfObject(String key, Object defaultValue);

    EnvProfileConf getProfileConf();

    void setProfileConf(EnvProfileConf config);

    EnvProfileConf getLastProfileConf();

    void setLastProfileConf(EnvProfileConf config);

    IPropertyStore getDefaults();

    IPropertyStore getConfiguration();

    IPropertyStore getPreferences();

    boolean isDebug();

    boolean isBrandless();
}
