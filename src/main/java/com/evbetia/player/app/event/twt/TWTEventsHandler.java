/*
 * Keeps one shared map of extra properties. When given a non-empty user name, it stores it under
 * "userName" and hands the whole map to AdditionalPropsManager.
 */
package com.evbetia.player.app.event.twt;

import com.evbetia.player.model.base.Loggable;
import com.evbetia.player.model.propstore.AdditionalPropsManager;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class TWTEventsHandler extends Loggable {

    private static TWTEventsHandler instance = null;

    public static TWTEventsHandler getInstance() {
        if (instance == null) {
            instance = new TWTEventsHandler();
        }

        return instance;
    }

    private HashMap<String, Object> map = new HashMap<>();

    /**
     * Null or empty names are ignored. Repeated calls reuse the same map and replace the earlier
     * name.
     */
    public void setTWTUserName(String userName) {
        if (!StringUtils.isEmpty(userName)) {
            map.put("userName", userName);
            AdditionalPropsManager.getInstance().addProps(map);
        }
    }
}
