/*
 * Adds playback settings to a media file: volume, a start-to-end window in seconds, and looping.
 */
package com.evbetia.player.model.base;

/**
 * A model that plays a video file.
 */
public interface IVideoFile extends IMediaFile {

    /** @return Volume from 0 to 1, or a negative value when not set. */
    float getSoundVolume();

    /** @return Start position in seconds. */
    float getStart();

    /** @return End position in seconds. */
    float getEnd();

    boolean isLoopEnabled();
}
