/*
 * Holds player information as plain strings and converts it to and from two transport forms.
 * toListFromFields produces an ordered list for the binder, and fromListToFields fills the fields
 * back from such a list. toMapFromFields produces a name-to-value map for the manage console. The
 * order in FIELDS, values() and the indices in fromListToFields must agree, or values arrive under
 * the wrong names.
 */
package com.evbetia.player.app.api.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Player information answered by the player API. It travels through the binder as a list of strings
 * in the order of {@link #FIELDS}, and through the manage console as a map.
 */
public class PlayerInfoData {
    /**
     * Position i names the value at index i of values() and of the binder list. Adding a field
     * means updating all three places in the same order.
     */
    static final String[] FIELDS = {
            "playerId", "playerName", "screenKey", "deviceName", "osName", "osVersion",
            "playerVersion", "playerBrand", "playerType", "addressInfo", "playState"
    };

    public String playerId;
    public String playerName;
    public String screenKey;
    public String deviceName;
    public String osName;
    public String osVersion;
    public String playerVersion;
    public String playerBrand;
    public String playerType;
    public String addressInfo;
    public String playState;

    public PlayerInfoData() {
    }

    /**
     * Returns a new array on every call, in FIELDS order.
     */
    private String[] values() {
        return new String[]{playerId, playerName, screenKey, deviceName, osName, osVersion,
                playerVersion, playerBrand, playerType, addressInfo, playState};
    }

    public Map<String, ?> toMapFromFields() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        String[] values = values();
        for (int i = 0; i < FIELDS.length; i++) {
            // The LinkedHashMap keeps FIELDS order, and null values stay as entries with null
            // values.
            map.put(FIELDS[i], values[i]);
        }
        return map;
    }

    public Collection<String> toListFromFields() {
        List<String> list = new ArrayList<String>();
        for (String value : values()) {
            list.add(value);
        }
        return list;
    }

    public Object fromListToFields(List<String> data) {
        String[] v = new String[FIELDS.length];
        // The loop copies only as many entries as both arrays allow. A list of 9 items leaves
        // addressInfo and playState null; a list of 13 ignores the last two.
        for (int i = 0; i < v.length && i < data.size(); i++) {
            v[i] = data.get(i);
        }
        playerId = v[0];
        playerName = v[1];
        screenKey = v[2];
        deviceName = v[3];
        osName = v[4];
        osVersion = v[5];
        playerVersion = v[6];
        playerBrand = v[7];
        playerType = v[8];
        addressInfo = v[9];
        playState = v[10];
        // Returns this object so the call can be chained.
        return this;
    }
}
