package com.evbetia.player.model.base;

import java.io.File;

/**
 * A model backed by a downloaded media file.
 */
public interface IMediaFile {

    /** @return The cached media file, or null while it is not available. */
    File getMedia();
}
