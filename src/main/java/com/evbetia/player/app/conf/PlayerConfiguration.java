package com.evbetia.player.app.conf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;
import com.evbetia.player.model.conf.PlayerConfInfo;
import com.evbetia.player.model.conf.PlayerConfVO;
import com.evbetia.player.model.conf.PlayerSettingsVO;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to apply remotely set configuration
 */
public class PlayerConfiguration {
    final IAppContext appContext;
    public static final String PREF_CONF_INFO = "conf.info";
    public static final String PREF_CONF_LABEL = "conf.label";
    PlayerConfInfo curInfo;

    public PlayerConfiguration(IAppContext context) {
        this.appContext = context;
    }

    /**
     *
     * @param confJson Configuration as remote command in PlayerConfVO format
     * @return true if configuration changes are applied
     * @throws ParseException not well-formatted input
     */
    public boolean apply(JsonObject confJson) throws ParseException {
        // Converts the JSON and delegates to apply(PlayerConfVO), so it is subject to the same
        // enabled and change checks.
        PlayerConfVO conf = new PlayerConfVO(confJson);
        return apply(conf);
    }

    /**
     * Parses the configuration from the response format and checks its presence
     *
     * @param confResponse Configuration as remote configuration response result field
     * @return the parsed player configuration
     * @throws ParseException not well-formatted input
     */
    public PlayerConfVO parseResponse(String confResponse) throws ParseException {
        JsonObject confJson;
        if (StringUtils.isBlank(confResponse)) {
            throw new ParseException("unexpected empty response", -1);
        }
        // A JSON array or primitive makes getAsJsonObject throw IllegalStateException, which the
        // generic catch reports with offset -1.
        try {
            final JsonParser parser = new JsonParser();
            confJson = parser.parse(confResponse).getAsJsonObject();
        } catch (JsonSyntaxException ex) {
            throw new ParseException(ex.getMessage() + ", unparseable result '" + confResponse + "'", 0);
        } catch (Exception ex) {
            throw new ParseException(ex.getMessage() + ", unparseable result '" + confResponse + "'", -1);
        }
        // Expected shape: {"result":"OK","playerConf":{...}}. For a non-OK result, the optional
        // "message" is added to the error.
        if (confJson == null || !confJson.has("result")) {
            throw new ParseException("unexpected response " + confResponse, 0);
        }
        String resultValue = confJson.get("result").getAsString();
        if (!"OK".equals(resultValue)) {
            throw new ParseException("server error" + (confJson.has("message") ? ": " + confJson.get("message").getAsString() : ""), -1);
        }
        if (!confJson.has("playerConf")) {
            throw new ParseException("unexpected content, playerConf is missing in '" + confResponse + "'", -1);
        }
        final JsonObject confValue = confJson.get("playerConf").getAsJsonObject();
        return new PlayerConfVO(confValue);
    }


    /**
     * Checks if the configuration is changed
     *
     * @param newConfInfo Information of the new configuration
     * @return true if the configuration differs from the current one
     */
    public boolean isChanged(PlayerConfInfo newConfInfo) {
        PlayerConfInfo oldConfInfo = getCurConfInfo();
        // A different id always counts as changed. With the same id, only a newer configuration
        // counts as changed.
        return !newConfInfo.isSameId(oldConfInfo) || newConfInfo.isNewerThan(oldConfInfo);
    }

    /**
     *
     * @param conf Complete player configuration with VO metadata
     * @return true if configuration is applied and results in some changes
     */
    public boolean apply(PlayerConfVO conf) {
        boolean isApplied = false;
        // Disabled configurations are ignored without recording their info.
        if (conf.isEnabled()) {
            PlayerConfInfo newConfInfo = conf.getConfInfo();
            PlayerConfInfo oldConfInfo = getCurConfInfo();
            if (!newConfInfo.isSameId(oldConfInfo) || newConfInfo.isNewerThan(oldConfInfo)) {
                isApplied = apply(conf.getConfiguration());
                // The info is recorded even when no setting actually changed, so the same
                // configuration is not applied again.
                setCurConfInfo(newConfInfo);
            }
        }
        return isApplied;
    }

    /**
     *
     * @param configuration Settings configuration to apply
     * @return true if some settings are applied and some changes happen
     */
    public boolean apply(PlayerSettingsVO configuration) {
        // An empty settings map returns false without touching the store.
        Map<String, Object> newSettings = configuration.getSettings();
        boolean hasChanges = false;
        if (!newSettings.isEmpty()) {
            IPropertyStore preferences = appContext.getEnvConf().getPreferences();
            for (Map.Entry<String, Object> settingEntry : newSettings.entrySet()) {
                String key = settingEntry.getKey();
                Object oldValue = preferences.get(key);
                Object value = settingEntry.getValue();
                String valueStr = ObjectUtils.toString(value);
                String oldValueStr = ObjectUtils.toString(oldValue);
                // Values are compared by string form, so 5 and "5" are equal and nothing is
                // written. ObjectUtils.toString maps null to "", so a null value for an absent
                // key, or "" for an absent key, is also treated as unchanged.
                if (!StringUtils.equals(valueStr, oldValueStr)) {
                    hasChanges = true;
                    if (value != null) {
                        PropertyStoreHelper.setValue(preferences, key, value, oldValue);
                    } else {
                        preferences.remove(key);
                    }
                }
            }
        }
        return hasChanges;
    }

    public PlayerConfInfo getCurConfInfo() {
        String curInfoData = appContext.getEnvConf().getPreferences().getString(PREF_CONF_INFO);
        // The cached info is rebuilt only when the stored string differs from the one it was
        // parsed from.
        if (curInfo == null || !StringUtils.equals(curInfoData, curInfo.getInfoData())) {
            curInfo = new PlayerConfInfo(curInfoData);
        }
        return curInfo;
    }


    public void setCurConfInfo(PlayerConfInfo confInfo) {
        appContext.getEnvConf().getPreferences().putString(PREF_CONF_INFO, confInfo.getInfoData());
        // The label is the quoted label, followed by the modified date or nothing when modified is
        // null or 0, e.g. "'Lobby' ".
        long modified = confInfo.getModified() != null ? confInfo.getModified() : 0;
        String confLabel = "'" + confInfo.getLabel() + "' " + (modified != 0 ? new Date(confInfo.getModified()) : "");
        appContext.getEnvConf().getPreferences().putString(PREF_CONF_LABEL, confLabel);
    }

}
