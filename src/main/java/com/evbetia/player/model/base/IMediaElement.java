/*
 * Single-method contract returning the key that names the creative a model plays.
 */
package com.evbetia.player.model.base;

/**
 * A model that plays a media creative identified by its key.
 */
public interface IMediaElement {

    String getMediaKey();
}
