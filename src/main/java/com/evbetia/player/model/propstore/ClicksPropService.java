package com.evbetia.player.model.propstore;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.script.ValueNode;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.update.HttpBinaryUpdateHandler;
import com.evbetia.player.model.update.HttpUpdateHandler;
import com.evbetia.player.model.update.UpdateException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Owner of the CLICKS properties node, filled with aggregated click counts loaded from the analytics server.
 */
public class ClicksPropService extends ModelElement<ClicksPropService> {

    public static final String CLICKS_ROOT_NAME = "CLICKS";
    private static final String AGGREGATED_CLICKS_PATH = "/api/aggregatedClicks";

    private final IAppContext appContext;
    private final String screenKey;

    // Set of names for clicks which server will aggregate; used with REST API
    private final Set<String> aggregateClicksNames = new TreeSet<>();
    /**
     * When click aggregates are being accessed, the player may not know which of them are mapped
     * to properties in the playlist. This tree allows access to undefined child nodes (created on the fly),
     * named with clickable aggregate names.
     */
    private final ValueTree properties = new ValueTree(){
        @Override
        public ValueNode getChild(String name) {
            // Every name looked up through the tree becomes an aggregate to request, which may
            // rebuild the update handler.
            addAggregateClicksName(name);
            ValueNode result = super.getChild(name);
            if (result != null) {
                return result;
            }

            // Default value is 0 when undefined
            ValueNode zeroNode = new ValueNode();
            zeroNode.setValue(0);
            setChild(name,zeroNode);
            return zeroNode;
        }

        @Override
        public boolean hasChild(String name) {
            addAggregateClicksName(name);
            // Always true, so any name is accepted and registered for the server request.
            return true;
        }
    };

    public ClicksPropService(IAppContext appContext, String screenKey, Map<String, ValueTree> screenProperties) {
        this.appContext = appContext;
        this.screenKey = screenKey;

        // Register properties with the screen
        screenProperties.put(CLICKS_ROOT_NAME,properties);
    }

    /**
     * Adds aggregate click name to be requested from the server.
     * Effect: creation of the new URL and registration of a new update handler.
     * @param aggregateClicksName name of the aggregated clicks to request
     */
    public void addAggregateClicksName(String aggregateClicksName) {
        // Only a name not seen before triggers a rebuild; repeated lookups cost nothing.
        if ( aggregateClicksNames.contains(aggregateClicksName) ) {
            return; // Nothing to do
        }

        // Create a new update handler with updated URL
        aggregateClicksNames.add(aggregateClicksName);
        String url = buildUrl();
        // The old handler is stopped before it is replaced, so only the handler with the current
        // URL keeps polling.
        if ( getUpdateHandler() != null ) {
            getUpdateHandler().deactivateUpdate();
            getUpdateHandler().terminate();
        }
        // The cache name is derived from the URL, so each set of names gets its own cache entry.
        setUpdateHandler( new ClicksUpdateHandler(this, url, "clicks." + HttpBinaryUpdateHandler.createCacheName(url) + ".json") );
        setUpdateInterval(appContext.getSharedStore().getTotalClicksUpdateInterval());
        activateUpdate();
    }

    private String buildUrl() {
        StringBuilder url = new StringBuilder(appContext.getAnalyticsServerUrl()).append(AGGREGATED_CLICKS_PATH);
        url.append("?screenKey=").append(screenKey);
        // The TreeSet iterates in sorted order, so the same set of names always produces the same
        // URL and cache name.
        for (String name : aggregateClicksNames) {
            try {
                url.append("&aggregateNames=")
                   .append(URLEncoder.encode(name,"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // This should not happen.
            }
        }
        return url.toString();
    }

    private void setData(JsonObject propertyData) throws Exception {
        properties.lockWrite();
        try {
            properties.setJson(propertyData);
        } finally {
            properties.unlockWrite();
        }
        // Changes are committed only after the write lock is released.
        properties.commitChanges();
    }

    public class ClicksUpdateHandler extends HttpUpdateHandler<ClicksPropService> {

        public ClicksUpdateHandler(ClicksPropService model, String url, String cacheName) {
            super(model, url, cacheName);
        }

        @Override
        public void onLoadSuccess(String rawContent) throws UpdateException {
            try {
                // Errors are suppressed after a failed load and enabled again when the next load
                // starts. A response that is not a JSON object fails in getAsJsonObject and takes
                // the failure path.
                ClicksPropService.this.properties.setSupressErrors(false);
                JsonParser parser = new JsonParser();
                JsonElement resultData = parser.parse(rawContent);
                ClicksPropService.this.setData(resultData.getAsJsonObject());
            } catch (Exception ex) {
                dispatchFailure("Click counts fetching has failed", ex);
                ClicksPropService.this.properties.setSupressErrors(true);
            }
        }

    }

}
