/*
 * Prefetch counterpart of the Vistar fetch provider: it POSTs to the prefetch URL and turns each
 * returned asset into a ServeAdPrefetchEntry holding only the asset URL and media type. Parsing
 * uses the shared Gson instance, and the request body comes from the same handler the fetch
 * provider uses.
 */
package com.evbetia.player.model.widget.servead.provider;

import com.google.gson.Gson;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.data.vistar.response.api.VistarAsset;
import com.evbetia.player.model.widget.servead.data.vistar.response.api.VistarAssetResponse;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Vistar HTTP POST JSON prefetch implementation
 */
public class VistarServeAdPrefetchProvider implements ServeAdPrefetchProvider {
    @Override
    public HttpSource getPrefetchSource(ServeAdProviderData providerData, Rect adRect) throws Exception {
        // This uses the same handler as the fetch path, so fetch and prefetch requests carry
        // identical bodies and differ only in the URL and the label passed to validateUrl.
        return new HttpSource(ServeAdFetchProvider.Util.validateUrl(providerData.getPrefetchParamsUrl(),
                "vistar prefetch json"), new VistarServeAdHttpConnectionHandler(providerData, adRect));
    }

    @Override
    public List<ServeAdPrefetchEntry> parsePrefetchResult(String data, ServeAdProviderData providerData) throws Exception {
        Gson gson = Strings.GSON;
        VistarAssetResponse assetResponse = gson.fromJson(data, VistarAssetResponse.class);
        List<ServeAdPrefetchEntry> prefetchEntryList = new ArrayList<>();
        List<VistarAsset> assetList = assetResponse.getAsset();
        // A null or empty asset list gives an empty result instead of an error.
        if (assetList != null && !assetList.isEmpty()) {
            for (VistarAsset asset : assetList) {
                // The media type is taken straight from the mime type, with no image-or-video
                // check.
                MediaType mediaType = MediaType.getMimeMediaType(asset.getMimeType());
                ServeAdPrefetchEntry prefetchEntry = new ServeAdPrefetchEntry(asset.getAssetUrl(), mediaType);
                prefetchEntryList.add(prefetchEntry);
            }
        }
        return prefetchEntryList;
    }

}
