/*
 * Requests ads from the Vistar fetch endpoint and maps each returned advertisement to a fetch
 * entry. getFetchSource validates the configured fetch URL and pairs it with
 * VistarServeAdHttpConnectionHandler, which posts the JSON request. parseFetchResult reads the
 * reply with the shared Gson instance.
 */
package com.evbetia.player.model.widget.servead.provider.vistar;

import com.google.gson.Gson;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.provider.ServeAdFetchProvider;
import com.evbetia.player.model.widget.servead.provider.vistar.response.VistarAdvertisement;
import com.evbetia.player.model.widget.servead.provider.vistar.response.VistarResponse;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class VistarServeAdFetchProvider implements ServeAdFetchProvider {

  @Override
  public HttpSource getFetchSource(ServeAdProviderData providerData, Rect adRect) throws Exception {

    return new HttpSource(ServeAdFetchProvider.Util.validateUrl(providerData.getFetchParamsUrl(), "vistar fetch json"),
        new VistarServeAdHttpConnectionHandler(providerData, adRect));
  }

  @Override
  public List<ServeAdFetchEntry> parseFetchResult(String result, ServeAdProviderData providerData) throws Exception {

    final Gson gson = Strings.GSON;
    final VistarResponse vistarResponse = gson.fromJson(result, VistarResponse.class);

    List<ServeAdFetchEntry> fetchEntryList = new ArrayList<>();

    List<VistarAdvertisement> advertisementList = vistarResponse.getAdvertisement();

    // A null or empty advertisement list gives an empty result rather than an error.
    if (advertisementList != null && !advertisementList.isEmpty()) {

      for (VistarAdvertisement advertisement : advertisementList) {

        MediaType mediaType = MediaType.getMimeMediaType(advertisement.getMimeType());

        // The proof-of-play URL fills the constructor slot the VAST provider uses for the
        // impression URL, and the expiration URL fills its error-URL slot; the media type is not
        // checked to be image or video.
        ServeAdFetchEntry fetchEntry = new ServeAdFetchEntry(
            advertisement.getAssetId(),
            advertisement.getCreativeId(),
            mediaType,
            advertisement.getAssetUrl(),
            advertisement.getProofOfPlayUrl(),
            advertisement.getExpirationUrl(),
            advertisement.getWidth(),
            advertisement.getHeight(),
            advertisement.getLengthInMilliseconds());

         fetchEntryList.add(fetchEntry);
      }
    }

    return fetchEntryList;
  }

}
