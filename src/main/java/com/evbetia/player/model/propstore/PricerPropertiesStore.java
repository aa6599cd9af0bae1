/*
 * Keeps screen property trees in step with the latest remote event properties. Each event is
 * serialized with Gson into the content cache under a fixed key, then written into every tree
 * registered so far. A tree registered later is filled from that cached copy, so it gets the same
 * content whether it arrives before or after the event. Registering a tree also asks the screen
 * property service to update, when one has been set.
 */
package com.evbetia.player.model.propstore;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.model.script.ValueTree;

import java.util.ArrayList;
import java.util.List;

public class PricerPropertiesStore {

	private static final String REMOTE_EVENT_PROPERTIES_KEY = "PRICER_PROPERTIES_KEY";

    private IContentCacheManager cacheManager;
	private ILogger logger;

    private ScreenPropService screenPropService;

    private Gson gson = new Gson();

	private List<ValueTree> screenProperties = new ArrayList<>();

	public PricerPropertiesStore(
			IContentCacheManager cacheManager,
			ILogger logger
	) {
        this.cacheManager = cacheManager;
		this.logger = logger;
	}

	public void clearCache() {
		logger.debug(this, "clearCache");
	}

	public void onRemoteEventReceived(JsonObject eventProperties) {
		logger.debug(this, "PricerPropertiesStore - onRemoteEventReceived screenProperties.size() = " + screenProperties.size());
        cacheManager.store(REMOTE_EVENT_PROPERTIES_KEY, gson.toJson(eventProperties));

        if(screenProperties.size() > 0) {
            logger.debug(this, "PricerPropertiesStore - onRemoteEventReceived - props: " + screenProperties.toString());

			for (ValueTree props: screenProperties) {
				overrideProperties(props, eventProperties);
			}
        }
	}

	public void setScreenProperties(ValueTree props) {
		logger.debug(this, "setScreenProperties");
		screenProperties.add(props);
        overrideProperties(props, getEventProperties());

        logger.info(this, "setScreenProperties: is screenPropService - '" + (screenPropService != null) + "'");
        if( screenPropService != null) {
            screenPropService.performUpdate();
        }
    }

    private JsonObject getEventProperties() {
        JsonObject eventProperties = new JsonObject();

        // With nothing cached or an empty string cached, an empty JsonObject is returned, so a
        // tree registered before any event is set to empty JSON.
        String cachedProps = cacheManager.getCachedString(REMOTE_EVENT_PROPERTIES_KEY);
        if(!Strings.isNullOrEmpty(cachedProps)) {
            eventProperties = gson.fromJson(cachedProps, eventProperties.getClass());
        }

        return eventProperties;
    }

	private void overrideProperties(ValueTree props, JsonObject eventProperties) {
		// The JSON is set under the tree's write lock, which the finally block releases even if
		// setJson throws; marking dirty and committing happen after the lock is released.
		props.lockWrite();
		try{
			props.setJson(eventProperties);
		} finally {
			props.unlockWrite();
		}
		props.setDirty(true);
		props.commitChanges();

		logger.debug(this, "overrideProperties - properties: " + props);
	}

	public void setScreenPropService(ScreenPropService screenPropService) {
		this.screenPropService = screenPropService;
	}
}
