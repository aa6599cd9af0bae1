/*
 * Resolves typed settings from three property stores: the loaded configuration, the app
 * preferences and the loaded defaults. Each key is tried first with the active environment
 * profile's key prefix and then plain. getValue checks configuration, then preferences, then
 * defaults; the getConf methods check only configuration. The profile comes from getProfileConf
 * and is cached on first use. It reads the forced profile key from the configuration, so
 * loadConfiguration must run before the first lookup, or that key is ignored until setProfileConf
 * replaces the cache.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public abstract class AppEnvConf implements IEnvConf {


    /**
     * Marks a value to be split on commas into a String array; any other value stays a plain
     * string.
     */
    final String STRING_ARRAY_PREFIX = "_Array(String):";

    /**
     * Insertion-ordered, so logProperties lists configuration entries in the order they were
     * loaded; defaults use an unordered map.
     */
    protected PropertyStore confProperties = new PropertyStore(new LinkedHashMap<String, Object>());
    protected PropertyStore defaultProperties = new PropertyStore(new HashMap<String, Object>());

    protected IAppContext appContext;
    protected IPropertyStore appProperties;

    private static final String PREF_ENV_PROFILE_FORCED =
            "forceEnv";

    /**
     * Volatile so a profile set on one thread is seen by lookups on others; the lazy fill in
     * getProfileConf is not locked, so two threads may each build one on first use.
     */
    private volatile EnvProfileConf serverSettings;

    public AppEnvConf(IAppContext appContext, IPropertyStore appProperties) {
        this.appContext = appContext;
        this.appProperties = appProperties;
    }

    @Override
    public String getString(String key, String defaultValue) {
        return getValue(PropertyStoreHelper.STRING_GETTER, key, defaultValue);
    }

    @Override
    public Boolean getBool(String key, Boolean defaultValue) {
        return getValue(PropertyStoreHelper.BOOL_GETTER, key, defaultValue);
    }

    @Override
    public Long getLong(String key, Long defaultValue) {
        return getValue(PropertyStoreHelper.LONG_GETTER, key, defaultValue);
    }

    @Override
    public Float getFloat(String key, Float defaultValue) {
        return getValue(PropertyStoreHelper.FLOAT_GETTER, key, defaultValue);
    }


    @Override
    public String getConfString(String key, String defaultValue) {
        return getConfValue(PropertyStoreHelper.STRING_GETTER, key, defaultValue);
    }

    @Override
    public Boolean getConfBool(String key, Boolean defaultValue) {
        return getConfValue(PropertyStoreHelper.BOOL_GETTER, key, defaultValue);
    }

    @Override
    public Long getConfLong(String key, Long defaultValue) {
        return getConfValue(PropertyStoreHelper.LONG_GETTER, key, defaultValue);
    }

    @Override
    public Float getConfFloat(String key, Float defaultValue) {
        return getConfValue(PropertyStoreHelper.FLOAT_GETTER, key, defaultValue);
    }

    @Override
    public Object getConfObject(String key, Object defaultValue) {
        return getConfValue(PropertyStoreHelper.OBJECT_GETTER, key, defaultValue);
    }


    /**
     * With prefix "x_" and key "k", tries configuration "x_k", then "k". When the profile has no
     * prefix, both tries use "k", and a miss costs two lookups.
     */
    public <T> T getConfValue(
            PropertyStoreHelper.IPropertyGetter<T> getter,
            String key,
            T defaultValue) {
        T result = getter.get(confProperties, getEnvKey(key), null);
        if (result == null) {
            result = getter.get(confProperties, key, null);
        }
        return result != null ? result : defaultValue;
    }

    /**
     * Preferences are read by the plain key only, while defaults try the prefixed key first.
     * Example with prefix "x_" and key "k": preferences "k", then defaults "x_k", then defaults
     * "k". The last step is skipped when the key is null or no prefix applies. Returns null when
     * nothing matches.
     */
    public <T> T getPreferenceValue(
            PropertyStoreHelper.IPropertyGetter<T> getter,
            String key) {
        T result = getter.get(appProperties, key, null);
        if (result == null) {
            String envKey = getEnvKey(key);
            result = getter.get(defaultProperties, envKey, null);
            if (result == null && key != null && !key.equals(envKey)) {
                result = getter.get(defaultProperties, key, null);
            }
        }
        return result;
    }

    /**
     * Full order for prefix "x_" and key "k": configuration "x_k", configuration "k", preferences
     * "k", defaults "x_k", defaults "k", and only then defaultValue. A null stored anywhere counts
     * as missing, so lookup falls through to the next store.
     */
    public <T> T getValue(
            PropertyStoreHelper.IPropertyGetter<T> getter,
            String key,
            T defaultValue) {
        T result = getConfValue(getter, key, null);
        if (result == null) {
            result = getPreferenceValue(getter, key);
        }
        return result != null ? result : defaultValue;
    }


    /**
     * Later loads into the same store overwrite earlier keys, and an empty value is stored as
     * null, so it reads as missing. Example: "a=_Array(String):x,y" stores {"x","y"}, while
     * "b=_other" stays the string "_other". Values are never turned into numbers or booleans here;
     * the getters must handle conversion.
     */
    public void loadFromStream(InputStream in, PropertyStore properties) throws IOException {
        ILogger logger = AppContext.logger();
        logger.info(this,
                "loading properties for [" + appContext.getProcessLabel() + "] ");
        Properties confProperties = new Properties();
        confProperties.load(in);
        for (String name : confProperties.stringPropertyNames()) {
            String propValueStr = confProperties.getProperty(name);
            Object propValue = null;
            if (!StringUtils.isEmpty(propValueStr)) {
                if (propValueStr.charAt(0) == '_') {
                    if (propValueStr.startsWith(STRING_ARRAY_PREFIX)) {
                        propValue = propValueStr.substring(STRING_ARRAY_PREFIX.length())
                                .split(",");
                    } else {
                        propValue = propValueStr;
                    }
                } else {
                    // default type is String
                    propValue = propValueStr;
                }
            }
            // Without tracing, the value is stored directly and the previous value is not read.
            if (!logger.isTrace(this)) {
                properties.put(name, propValue);
                continue;
            }
            // Read before put, so a key that already held a value is logged with an OVERRIDE tag.
            Object prev = properties.getString(name);
            properties.put(name, propValue);
            // mask secret values the same way logProperties does
            boolean secret = name.contains("KEY") || name.contains("password");
            String msg = name + "=" + (secret ? "***" : propValue);
            if (prev == null) {
                logger.trace(this, msg);
            } else {
                logger.trace(this, msg + " (OVERRIDE)");
            }
        }
    }

    public void loadConfiguration(InputStream in) throws IOException {
        loadFromStream(in, confProperties);
    }

    public void loadDefaults(InputStream in) throws IOException {
        loadFromStream(in, defaultProperties);
    }

    /**
     * A non-blank forced profile in the configuration wins. Otherwise the stored
     * "serverConfiguration" preference is used, or the PROD profile id when none is stored. The
     * result is cached, so later changes to those stores have no effect until setProfileConf.
     */
    @Override
    public EnvProfileConf getProfileConf() {
        if (serverSettings == null) {
            String profile = confProperties.getString(PREF_ENV_PROFILE_FORCED, null);
            if (StringUtils.isBlank(profile)) {
                profile = appProperties.getString(
                        "serverConfiguration",
                        EnvProfileConf.EnvProfile.PROD.profileId);
            }

            serverSettings = EnvProfileConf.createFromPreference(profile);
        }

        return serverSettings;
    }

    /**
     * Updates the cache and persists the choice, so the next process start resolves the same
     * profile unless the configuration forces one.
     */
    @Override
    public void setProfileConf(EnvProfileConf config) {
        serverSettings = config;
        appProperties.putString("serverConfiguration", config.preferenceValue);
    }

    /**
     * Not cached: each call rebuilds the profile, and the forced configuration profile still takes
     * precedence over the stored last value.
     */
    @Override
    public EnvProfileConf getLastProfileConf() {
        String profile = confProperties.getString(PREF_ENV_PROFILE_FORCED, null);
        if (StringUtils.isBlank(profile)) {
            profile = appProperties.getString("lastServerConfiguration",
                    EnvProfileConf.EnvProfile.PROD.profileId);
        }

        return EnvProfileConf.createFromPreference(profile);
    }

    @Override
    public void setLastProfileConf(EnvProfileConf config) {
        appProperties.putString("lastServerConfiguration", config.preferenceValue);
    }

    /**
     * Each prefixed lookup goes through getProfileConf, so the first lookup fixes the profile for
     * this object.
     */
    private String getEnvKey(String key) {
        EnvProfileConf conf = getProfileConf();
        if (!conf.hasEnvKeyPrefix) {
            return key;
        }
        return conf.envKeyPrefix + key;
    }

    @Override
    public IPropertyStore getDefaults() {
        return defaultProperties;
    }
    @Override
    public IPropertyStore getConfiguration() {
        return confProperties;
    }

    @Override
    public IPropertyStore getPreferences() {
        return appProperties;
    }

    /**
     * Prints nothing unless the logger is in debug mode; null values print as "null", and values
     * under keys containing "KEY" or "password" are masked.
     */
    public void logProperties(IPropertyStore confProperties) {
        if (appContext.getLogger().isDebug(this)) {
            final ILogger logger = appContext.getLogger();
            logger.info(this, "================= "
                    + "[" + appContext.getProcessLabel() + "]"
                    + " loaded default configuration =============="
            );

            for (Map.Entry<String, ?> confEntry : confProperties.getAll().entrySet()) {
                String key = confEntry.getKey();
                String value;
                if (confEntry.getValue() != null) {
                    value = confEntry.getValue().toString();
                } else {
                    value = "null";
                }
                StringBuilder logEntry = new StringBuilder(key);
                logEntry.append("=");
                if (key.contains("KEY") || key.contains("password")) {
                    logEntry.append("***");
                } else {
                    logEntry.append(value);
                }
                logger.info(this, logEntry.toString());
            }
        }

    }
}
