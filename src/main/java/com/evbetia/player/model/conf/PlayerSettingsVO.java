/*
 * Holds player settings read from a JSON object: whether to restart, an optional restart schedule,
 * and a map of named setting values. The no-arg constructor gives the defaults used when no
 * configuration is supplied: restart on, no schedule, an empty map.
 */
package com.evbetia.player.model.conf;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.util.GsonUtil;
import com.evbetia.player.util.Objects;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class PlayerSettingsVO {

    final Map<String, Object> settings = new HashMap<>();
    final boolean performRestart;
    final String restartSchedule;

    public PlayerSettingsVO() {
        performRestart = true;
        restartSchedule = null;
    }

    public PlayerSettingsVO(JsonObject json) throws ParseException {
        // True is passed as the fallback for a missing flag, matching the no-arg constructor.
        this.performRestart = GsonUtil.getBoolean(json, "performRestart", true);
        this.restartSchedule = GsonUtil.getString(json, "restartSchedule");

        JsonObject settings = GsonUtil.getJsonObject(json, "settings");
        if (settings != null) {

            // Each key is added to the map, and a key whose element is null maps to a null value.
            for (Map.Entry<String, JsonElement> settingEntry : settings.entrySet()) {
                JsonElement settingjson = settingEntry.getValue();
                Object value = null;
                if (settingjson != null) {
                    value = GsonUtil.getPrimitive(settings, settingEntry.getKey(), null);
                }
                this.settings.put(settingEntry.getKey(), value);
            }
        }
    }

    /**
     * Returns the live map, so changes made by callers show up in this object and in equals.
     */
    public Map<String, Object> getSettings() {
        return settings;
    }

    public boolean isPerformRestart() {
        return performRestart;
    }

    public String getRestartSchedule() {
        return restartSchedule;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PlayerSettingsVO))
            return false;

        PlayerSettingsVO os = (PlayerSettingsVO) o;

        return Objects.equal(performRestart, os.performRestart) && Objects.equal(restartSchedule, os.restartSchedule)
            && Objects.equal(settings, os.settings);
    }
}
