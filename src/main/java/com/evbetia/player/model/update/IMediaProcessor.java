/*
 * Defines a media processing contract and a composite that passes calls on to every processor it
 * holds. MediaProcessorList keeps the first non-null processor given to add in its own field and
 * every added processor in a list. processMedia runs the processors in insertion order.
 * getMediaDuration answers image files from the offline settings before it asks any processor, and
 * it takes the first positive duration. With no processor added, processMedia does nothing and
 * getMediaDuration returns 0 for non-image files.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.MediaType;
import com.evbetia.player.platform.IOfflineSupport;
import com.evbetia.player.util.ObservableLatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface IMediaProcessor {
    void processMedia( IAppContext appContext,
                       ObservableLatch abortSignal,
                       String contentCacheName,
                       Set<String> additionalCacheEntries  );

    long getMediaDuration(File mediaFile, final IAppContext appContext);

    public static class MediaProcessorList implements IMediaProcessor {
        /**
         * First non-null processor passed to add; it is the check for whether any processor exists
         * and the shortcut target when the list holds one entry.
         */
        IMediaProcessor mediaProcessor;

        List<IMediaProcessor> mediaProcessorList = new ArrayList<>(1);

        public MediaProcessorList() {
            super();
        }

        public MediaProcessorList(IMediaProcessor preprocessor) {
            add(preprocessor);
        }

        @Override
        public void processMedia(IAppContext appContext, ObservableLatch abortSignal, String contentCacheName, Set<String> additionalCacheEntries) {
            if (mediaProcessor != null) {
                // With one entry and a non-null first processor, that entry is the first
                // processor, so calling it directly matches the loop.
                if (mediaProcessorList.size() == 1) {
                   mediaProcessor.processMedia( appContext, abortSignal, contentCacheName, additionalCacheEntries );
                } else {
                    for (IMediaProcessor imp : mediaProcessorList) {
                        imp.processMedia( appContext, abortSignal, contentCacheName, additionalCacheEntries );
                    }
                }
            }
        }

        @Override
        public long getMediaDuration(File mediaFile, IAppContext appContext) {

            // Images get a fixed play time from the offline settings and are never passed to the
            // processors.
            if (MediaType.isImageFileName(mediaFile.getName())) {
                return IOfflineSupport.OfflineSettings.getImagePlayDuration( appContext );
            }

            if (mediaProcessor != null) {
                if (mediaProcessorList.size() == 1) {
                    return mediaProcessor.getMediaDuration( mediaFile, appContext );
                } else {
                    // Example: durations 0, 0 and 4000 return 4000; if none is positive the method
                    // falls through to 0.
                    for (IMediaProcessor imp : mediaProcessorList) {
                        final long length = imp.getMediaDuration( mediaFile, appContext );
                        if (length > 0) {
                            return length;
                        }
                    }
                }
            }

            return 0;
        }

        public void add(IMediaProcessor preprocessor) {
            if (mediaProcessor == null) {
                mediaProcessor = preprocessor;
            }
            mediaProcessorList.add( preprocessor );
        }
    }
}
