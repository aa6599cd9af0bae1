/*
 * Broadsign prefetch: builds a request with screen_id, active_since and api_key, then reads the
 * "copy_url" of each creative in the JSON response as a prefetch entry. Parsing writes
 * "request_processed_on" back into the config's prefetch params. The next getPrefetchSource then
 * sends that value as active_since, so requests and parses share state through providerConf.
 */
package com.evbetia.player.model.widget.servead.provider.broadsign;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.ServeAdPrefetchProvider;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BroadsignServeAdPrefetchProvider implements ServeAdPrefetchProvider {
    private static final String PARAM_SCREEN_ID = "screen_id";
    private static final String PARAM_ACTIVE_SINCE = "active_since";
    private static final String PARAM_API_KEY = "api_key";

    @Override
    public HttpSource getPrefetchSource(ServeAdProviderData providerConf, Rect adRect) throws Exception {
        String baseUrl = ServeAdFetchProvider.Util.validateUrl(providerConf.getPrefetchParamsUrl(), "broadsign prefetch");

        Map<String, String> params = new LinkedHashMap<>();
        // screen_id comes from the same device id config value that the fetch provider sends as
        // device_id.
        String screenId = providerConf.getConfigParamsDeviceId();
        if (isUsable(screenId)) {
            params.put(PARAM_SCREEN_ID, screenId);
        }

        // With nothing stored, getActiveSince returns "0", which passes isUsable. So active_since
        // is sent unless the stored value is blank or the text "null".
        String activeSince = getActiveSince(providerConf);
        if (isUsable(activeSince)) {
            params.put(PARAM_ACTIVE_SINCE, activeSince);
        }

        String apiKey = providerConf.getConfigParamsApiKey();
        if (isUsable(apiKey)) {
            params.put(PARAM_API_KEY, apiKey);
        }

        String query = Strings.buildQueryString(params).toString();
        // Unlike the fetch request, no auth connection handler is attached; the API key travels
        // only in the query.
        return new HttpSource(appendQuery(baseUrl, query));
    }

    @Override
    public List<ServeAdPrefetchEntry> parsePrefetchResult(String data, ServeAdProviderData providerConf) throws Exception {
        Gson gson = Strings.GSON;
        // Empty input makes Gson return null, which gives an empty list. JSON that is not an
        // object makes Gson throw.
        JsonObject root = gson.fromJson(data, JsonObject.class);
        List<ServeAdPrefetchEntry> prefetchEntryList = new ArrayList<>();
        if (root == null) {
            return prefetchEntryList;
        }

        // the processing time is stored as active_since for the next prefetch request
        JsonElement processedOnElement = root.get("request_processed_on");
        if (processedOnElement != null && !processedOnElement.isJsonNull()) {
            String processedOn = processedOnElement.getAsString();
            if (isUsable(processedOn)) {
                Map<String, Object> prefetchParams = providerConf.getPrefetchParams();
                if (prefetchParams != null) {
                    // Stored under both "activeSince" and "active_since". getActiveSince checks
                    // "activeSince" first, then the other key. Nothing is stored if the prefetch
                    // params map is null.
                    prefetchParams.put("activeSince", processedOn);
                    prefetchParams.put(PARAM_ACTIVE_SINCE, processedOn);
                }
            }
        }

        JsonElement creativesElement = root.get("creatives");
        if (creativesElement == null || creativesElement.isJsonNull()) {
            return prefetchEntryList;
        }

        // "creatives" may be an array or a single value; both paths go through
        // addCreativePrefetchEntry, which filters out unusable elements.
        if (creativesElement.isJsonArray()) {
            JsonArray creatives = creativesElement.getAsJsonArray();
            for (JsonElement element : creatives) {
                addCreativePrefetchEntry(element, prefetchEntryList);
            }
        } else {
            addCreativePrefetchEntry(creativesElement, prefetchEntryList);
        }

        return prefetchEntryList;
    }

    private static void addCreativePrefetchEntry(JsonElement element, List<ServeAdPrefetchEntry> prefetchEntryList) {
        if (element == null || !element.isJsonObject()) {
            return;
        }

        JsonElement copyUrlElement = element.getAsJsonObject().get("copy_url");
        if (copyUrlElement == null || copyUrlElement.isJsonNull()) {
            return;
        }

        String copyUrl = copyUrlElement.getAsString();
        if (StringUtils.isBlank(copyUrl)) {
            return;
        }

        MediaType mediaType = MediaType.getByExtension(copyUrl);
        prefetchEntryList.add(new ServeAdPrefetchEntry(copyUrl, mediaType));
    }

    /**
     * Returns "0" when the params map is null or both keys are absent. A stored non-String value,
     * such as a number, is turned into text with String.valueOf.
     */
    private static String getActiveSince(ServeAdProviderData providerConf) {
        Map<String, Object> prefetchParams = providerConf.getPrefetchParams();
        if (prefetchParams == null) {
            return "0";
        }
        Object value = prefetchParams.get("activeSince");
        if (value == null) {
            value = prefetchParams.get(PARAM_ACTIVE_SINCE);
        }
        return value != null ? String.valueOf(value) : "0";
    }

    /**
     * Joins base and query the same way as the fetch provider: "?" if the base has none, otherwise
     * "&". A blank query leaves the base unchanged.
     */
    private static String appendQuery(String baseUrl, String query) {
        if (StringUtils.isBlank(query)) {
            return baseUrl;
        }
        return baseUrl + (baseUrl.contains("?") ? "&" : "?") + query;
    }

    private static boolean isUsable(String value) {
        return StringUtils.isNotBlank(value) && !"null".equalsIgnoreCase(value);
    }
}
