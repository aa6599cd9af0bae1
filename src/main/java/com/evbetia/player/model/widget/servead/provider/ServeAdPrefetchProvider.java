/*
 * Implementations pair two steps. getPrefetchSource builds the request for an ad area, and
 * parsePrefetchResult turns the answer text into prefetch entries. Both steps take the same
 * provider settings and may throw any exception.
 */
package com.evbetia.player.model.widget.servead.provider;

import com.evbetia.player.model.update.HttpSource;
import com.evbetia.player.model.widget.servead.data.ServeAdPrefetchEntry;
import com.evbetia.player.model.widget.servead.data.ServeAdProviderData;
import com.evbetia.player.ui.graphics.Rect;

import java.util.List;

/**
 * Protocol of an ad prefetch: the request for the list of ads to download ahead, and the parsing
 * of its answer.
 */
public interface ServeAdPrefetchProvider {
    HttpSource getPrefetchSource(ServeAdProviderData providerConf, Rect adRect) throws Exception;

    List<ServeAdPrefetchEntry> parsePrefetchResult(String data, ServeAdProviderData providerConf) throws Exception;
}
