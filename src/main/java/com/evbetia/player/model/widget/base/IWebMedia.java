/*
 * The address is a CharSequence, so an HttpSource carrying its connection handler can be returned
 * in place of a plain String.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

import java.util.List;

/**
 * Media loaded from a web url into the cache.
 */
public interface IWebMedia {
    CharSequence getUrl();

    MediaType getMediaType();

    List<String> getCacheNames();
}
