/*
 * Keeps the latest remote event data as JSON in the content cache and applies it to every
 * registered screen property tree. A map event overrides properties, possibly under a configured
 * child node, while a JSON object event goes to the tree's setJson. A tree registered later is
 * seeded from the cached event. Construction clears both the registrations and any cached event.
 */
package com.evbetia.player.model.propstore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueNodeUtilsKt;
import com.evbetia.player.model.script.ValueTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RemoteEventPropertiesStore {

    private final IContentCacheManager cacheManager;
    private final ILogger logger;
    private final SharedStore sharedStore;
    private final Gson gson = new Gson();
    private final List<ValueTree> screenProperties = new ArrayList<>();
    private final String remoteEventPropKey = "REMOTE_EVENT_PROPERTIES_KEY";

    public RemoteEventPropertiesStore(IContentCacheManager contentCacheManager, ILogger logger, SharedStore sharedStore) {
        this.cacheManager = contentCacheManager;
        this.logger = logger;
        this.sharedStore = sharedStore;
        // Removes any event cached before this instance existed, so trees registered afterwards
        // start from an empty event map until a new event arrives.
        clearCache();
    }

    public void clearCache() {
        logger.info(this, "clearCache");
        screenProperties.clear();
        cacheManager.remove(remoteEventPropKey);
    }

    public void onRemoteEventReceived(Map<String, Object> eventData) {
        logger.info(this, "onRemoteEventReceived screenProperties.size() = "+screenProperties.size());
        // The event is cached before it is applied, so getEventProperties and trees registered
        // later see it even when no tree is registered yet.
        cacheManager.store(remoteEventPropKey, gson.toJson(eventData));
        if (screenProperties.size() > 0) {
            for (ValueTree props : screenProperties) {
                overrideProperties(props, eventData);
            }
        }
    }

    public void onRemoteEventReceived(JsonObject eventData) {
        logger.info(this, "onRemoteEventReceived screenProperties.size() = "+screenProperties.size());
        // The JSON form is cached too; read back through getEventProperties, nested objects become
        // maps and numbers become doubles.
        cacheManager.store(remoteEventPropKey, gson.toJson(eventData));
        if (screenProperties.size() > 0) {
            for (ValueTree props : screenProperties) {
                addProperties(props, eventData);
            }
        }
    }

    public void setScreenProperties(ValueTree properties) {
        logger.info(this, "setScreenProperties");
        screenProperties.add(properties);
        // Applies the cached event to the new tree at once; with no cached event the map is empty,
        // which still clears the configured child node and commits the tree.
        overrideProperties(properties, getEventProperties());
    }

    public List<ValueTree> getScreenProperties() {
        // Returns the live list, not a copy.
        return screenProperties;
    }

    public Map<String, Object> getEventProperties() {
        String cachedProps = cacheManager.getCachedString(remoteEventPropKey);
        if (!StringUtils.isEmpty(cachedProps)) {
            // The raw cast lets Gson target a generic map type.
            Class<Map<String,Object>> cls = (Class)HashMap.class;
            return gson.fromJson(cachedProps, cls);
        }
        return new HashMap<String,Object>();
    }

    private void overrideProperties(ValueTree properties, Map<String, Object> eventData) {
        properties.lockWrite();
        try{
            // When a child name is set, all event values go under that child, and its old children
            // are removed first, so values missing from the new event disappear.
            String childName = sharedStore.getPrefRemoteEventScreenPropertyChildName();
            if (StringUtils.isNotBlank(childName) && properties.hasChild(childName)) {
                properties.getChild(childName).removeChildren();
            }
            for (String propName : eventData.keySet()) {
                // A property is written if the tree already has it or if any of three shared
                // preferences is on, which lets an event add new properties.
                if (properties.hasChild(propName) || sharedStore.getPrefWebServerUseLocalPropertiesDefaultEnabled() || sharedStore.getPrefThermometerEventsEnabled() || sharedStore.getPrefUseLocalProperties()) {
                    Object value = eventData.get(propName);
                    if (StringUtils.isNotBlank(childName)) {
                        ValueNode childNode = properties.createChild(childName);
                        ValueNodeUtilsKt.putRecursive(childNode, propName, value);
                    } else {
                        ValueNodeUtilsKt.putRecursive(properties, propName, value);
                        logger.info(this, "Overriding property: " + propName + " with value " + value);
                    }
                }
            }
        }
        finally {
            properties.unlockWrite();
        }

        // Marking dirty and committing run after the lock is released, even when no event entry
        // passed the filter.
        properties.setDirty(true);
        properties.commitChanges();
    }

    private void addProperties(ValueTree properties, JsonObject eventData) {
        properties.lockWrite();
        try{
            // Unlike overrideProperties, no per-property filter or configured child node applies;
            // the whole object goes to setJson.
            properties.setJson(eventData, false);
        }
        finally {
            properties.unlockWrite();
        }

        properties.setDirty(true);
        properties.commitChanges();
    }
}
