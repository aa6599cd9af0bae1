/*
 * Builds a configuration record from a JSON object: its identity as a PlayerConfInfo, its settings
 * as a PlayerSettingsVO and an enabled flag. getConfInfo and getConfiguration never return null,
 * because missing parts are replaced by empty defaults.
 */
package com.evbetia.player.model.conf;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.util.Objects;

import java.text.ParseException;

public class PlayerConfVO {

    final PlayerConfInfo confInfo;
    final PlayerSettingsVO configuration;
    final boolean enabled;

    public PlayerConfVO(JsonObject json) throws ParseException {

        PlayerConfInfo paramInfo = null;
        PlayerSettingsVO config = null;
        boolean isEnabled;

        // Without a "key" member the record is disabled and carries an all-null PlayerConfInfo.
        if (json != null && json.has("key")) {

            // When "key" is present, "name" must be present too, since it is read without a check.
            String key = json.get("key").getAsString();
            String name = json.get("name").getAsString();
            JsonElement modifiedElem = json.get("modified");
            Long modified;
            if (modifiedElem != null) {
                modified = modifiedElem.getAsLong();
            } else {
                modified = null;
            }
            paramInfo = new PlayerConfInfo(key, name, modified);

            // A missing "enabled" member means enabled.
            isEnabled = json.has("enabled") ? json.get("enabled").getAsBoolean() : true;

            if (json.has("configuration")) {
                JsonElement configJson = json.get("configuration");
                // A "configuration" that is not an object is ignored, and the default below
                // applies: restart on, no schedule, an empty settings map.
                if (configJson.isJsonObject()) {
                    config = new PlayerSettingsVO(configJson.getAsJsonObject());
                }
            }
        } else {

            isEnabled = false;
        }

        this.confInfo = paramInfo != null ? paramInfo : new PlayerConfInfo(null);
        this.configuration = config != null ? config : new PlayerSettingsVO();
        this.enabled = isEnabled;
    }

    public PlayerConfInfo getConfInfo() {
        return confInfo;
    }

    public PlayerSettingsVO getConfiguration() {
        return configuration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlayerConfVO))
            return false;

        PlayerConfVO oc = (PlayerConfVO) o;

        return Objects.equal(configuration, oc.configuration) && Objects.equal(confInfo, oc.confInfo)
            && Objects.equal(enabled, oc.enabled) && Objects.equal(getConfiguration(), oc.getConfiguration());
    }

}
