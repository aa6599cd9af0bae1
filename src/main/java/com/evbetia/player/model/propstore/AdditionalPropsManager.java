/*
 * Collects extra property entries in a singleton that a consumer drains; addProps merges maps, so
 * a later value replaces an earlier one under the same key.
 */
package com.evbetia.player.model.propstore;

import com.evbetia.player.model.base.Loggable;

import java.util.HashMap;
import java.util.Map;

public class AdditionalPropsManager extends Loggable {
    private static AdditionalPropsManager instance = null;

    private HashMap<String,Object> propsMap = new HashMap<>();

    public static AdditionalPropsManager getInstance() {
        if (instance == null) {
            instance = new AdditionalPropsManager();
        }

        return instance;
    }

    public void addProps(Map<String,Object> props) {
        propsMap.putAll(props);
    }

    public Map<String,Object> getPropsMap() {
        // Returns the collected map itself and starts a new one, so the next call gets only
        // entries added after this one.
        HashMap<String,Object> map = propsMap;

        // props are handed out only once
        propsMap = new HashMap<>();

        return map;
    }
}
