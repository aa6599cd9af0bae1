/*
 * Asks the Vistar prefetch endpoint which assets will be needed and returns each one as a URL plus
 * a media type. getPrefetchSource reuses VistarServeAdHttpConnectionHandler, so the same JSON body
 * is posted as for fetch, and only the validated prefetch URL differs.
 */
package com.evbetia.player.model.widget.servead.provider.vistar;

import com.google.gson.Gson;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.ServeAdPrefetchProvider;
import com.evbetia.player.model.widget.servead.provider.vistar.response.VistarAsset;
import com.evbetia.player.model.widget.servead.provider.vistar.response.VistarAssetResponse;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class VistarServeAdPrefetchProvider implements ServeAdPrefetchProvider {

  @Override
  public HttpSource getPrefetchSource(ServeAdProviderData providerData, Rect adRect) throws Exception {

    return new HttpSource(ServeAdFetchProvider.Util.validateUrl(providerData.getPrefetchParamsUrl(), "vistar prefetch json"),
        new VistarServeAdHttpConnectionHandler(providerData, adRect));
  }

  @Override
  public List<ServeAdPrefetchEntry> parsePrefetchResult(String result, ServeAdProviderData providerData) throws Exception {

    final Gson gson = Strings.GSON;
    final VistarAssetResponse assetResponse = gson.fromJson(result, VistarAssetResponse.class);

    List<ServeAdPrefetchEntry> prefetchEntryList = new ArrayList<>();

    List<VistarAsset> assetList = assetResponse.getAsset();

    // A null or empty asset list returns an empty list. Each asset keeps only its URL and the
    // media type derived from its MIME string, with no image-or-video check.
    if (assetList != null && !assetList.isEmpty()) {

      for (VistarAsset asset : assetList) {

        MediaType mediaType = MediaType.getMimeMediaType(asset.getMimeType());

        ServeAdPrefetchEntry prefetchEntry = new ServeAdPrefetchEntry(
            asset.getAssetUrl(),
            mediaType);

        prefetchEntryList.add(prefetchEntry);
      }
    }

    return prefetchEntryList;
  }
}
