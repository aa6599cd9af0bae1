/*
 * Requests Vistar ads by POSTing JSON to the fetch URL and converts each returned advertisement
 * into a ServeAdFetchEntry. The request body is written by VistarServeAdHttpConnectionHandler,
 * which is attached to the HttpSource together with the ad rectangle. The reply is then parsed
 * with the shared Gson instance.
 */
package com.evbetia.player.model.widget.servead.provider;

import com.google.gson.Gson;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.model.widget.servead.data.vistar.response.api.VistarAdvertisement;
import com.evbetia.player.model.widget.servead.data.vistar.response.api.VistarResponse;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Vistar HTTP POST JSON fetch implementation
 */
public class VistarServeAdFetchProvider implements ServeAdFetchProvider {

    @Override
    public HttpSource getFetchSource(ServeAdProviderData providerData, Rect adRect) throws Exception {
        return new HttpSource(Util.validateUrl(providerData.getFetchParamsUrl(),
                "vistar fetch json"), new VistarServeAdHttpConnectionHandler(providerData, adRect));
    }

    @Override
    public List<ServeAdFetchEntry> parseFetchResult(String data, ServeAdProviderData providerData) throws Exception {
        Gson gson = Strings.GSON;
        // Gson returns null for empty input, and the next line then throws NullPointerException
        // when it reads the advertisement list.
        VistarResponse vistarResponse = gson.fromJson(data, VistarResponse.class);
        List<ServeAdFetchEntry> fetchEntryList = new ArrayList<>();
        List<VistarAdvertisement> advertisementList = vistarResponse.getAdvertisement();
        // A null or empty advertisement list yields an empty result rather than an error.
        if (advertisementList != null && !advertisementList.isEmpty()) {
            for (VistarAdvertisement advertisement : advertisementList) {
                MediaType mediaType = MediaType.getMimeMediaType(advertisement.getMimeType());
                // The asset id fills the ad-id slot, the proof-of-play URL fills the impression
                // slot and the expiration URL fills the error slot. The length in milliseconds is
                // passed as the duration, and unlike the VAST provider the media type is not
                // checked for image or video.
                ServeAdFetchEntry fetchEntry = new ServeAdFetchEntry(advertisement.getAssetId(),
                        advertisement.getCreativeId(), mediaType, advertisement.getAssetUrl(),
                        advertisement.getProofOfPlayUrl(), advertisement.getExpirationUrl(),
                        advertisement.getWidth(), advertisement.getHeight(), advertisement.getLengthInMilliseconds());
                fetchEntryList.add(fetchEntry);
            }
        }
        return fetchEntryList;
    }

}
