/*
 * Prefetch provider that reads its request URL from the "url" prefetch parameter and expects the
 * response to be a JSON array of URL strings. Each URL becomes a prefetch entry whose media type
 * is guessed from its extension.
 */
package com.evbetia.player.model.widget.servead.provider;

import com.google.gson.Gson;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.util.Strings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class ServeAdPrefetchJsonList implements ServeAdPrefetchProvider {

    private static Gson gson = Strings.GSON;

    @Override

    public HttpSource getPrefetchSource(ServeAdProviderData providerConf, Rect adRect) throws Exception {
        return new HttpSource(ServeAdFetchProvider.Util.validateUrl(providerConf.prefetchParams.get("url"), "json url list"));
    }

    @Override
    public List<ServeAdPrefetchEntry> parsePrefetchResult(String data, ServeAdProviderData providerConf) throws Exception {
        List<String> urlEntries;
        try {
            // Parsing into a raw ArrayList lets Gson choose each element's type, so the assignment
            // to List<String> is unchecked and the element type is tested below.
            urlEntries = gson.fromJson(data, ArrayList.class);
        } catch (Exception e) {
            throw new Exception("invalid url list json", e);
        }

        // JSON null, empty input or an empty array gives an empty list rather than an error.
        if (urlEntries == null || urlEntries.isEmpty()) {
            return Collections.emptyList();
        }

        // Gson turns JSON numbers into Double, so an array such as [1,2] fails here with a
        // ParseException at offset 0.
        if (!(urlEntries.get(0) instanceof String)) {
            throw new ParseException("unexpected url list entry type " + ToStringBuilder.reflectionToString(urlEntries.get(0)), 0);
        }

        List<ServeAdPrefetchEntry> result = new ArrayList<>(urlEntries.size());
        for (String url : urlEntries) {
            result.add(
                    new ServeAdPrefetchEntry(url, estimateMediaType(url))
            );
        }

        return result;

    }

    /**
     * Passes the whole URL to MediaType.getByExtension.
     */
    public MediaType estimateMediaType(String url) {
        return MediaType.getByExtension(url);
    }
}
