/*
 * Defines the contract for ad fetch providers: build an HttpSource for an ad request, then parse
 * the response text into fetch entries. The nested Util class checks a configured URL value, and
 * both fetch and prefetch providers use it.
 */
package com.evbetia.player.model.widget.servead.provider;

import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdFetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public interface ServeAdFetchProvider {
    HttpSource getFetchSource(ServeAdProviderData providerConf, Rect adRect) throws Exception;

    List<ServeAdFetchEntry> parseFetchResult(String data, ServeAdProviderData providerConf) throws Exception;

    class Util {
        /**
         * Throws IllegalArgumentException naming the source if the value is not a CharSequence, is
         * null or blank, or does not start with "http"; otherwise it returns the value as a
         * String.
         */
        public static String validateUrl(Object urlObj, String source) {
            if (urlObj != null && !(urlObj instanceof CharSequence)) {
                throw new IllegalArgumentException("invalid " + source + " configuration: wrong url type " + urlObj);
            }

            String url = urlObj != null ? ((CharSequence) urlObj).toString() : null;
            if (StringUtils.isBlank(url)) {
                throw new IllegalArgumentException("invalid " + source + " configuration: no url");
            }

            if (!url.startsWith("http")) {
                throw new IllegalArgumentException("invalid " + source + " configuration: unknown url protocol " + url.substring(0, Math.min(5, url.length())));
            }

            return url;
        }
    }
}
