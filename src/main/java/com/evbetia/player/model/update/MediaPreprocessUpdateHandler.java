/*
 * Runs the app's configured media preprocessor once on a media file that is already cached, then
 * reports the load as complete. performUpdate finds the cached file and publishes its size as both
 * total and progress. It delegates to MediaPreprocessHandler and dispatches LOAD_COMPLETE even
 * when preprocessing throws; a missing file is dispatched as a failure instead. The inner handler
 * records the extra cache entries the processors report, so markAccessed can touch them along with
 * the main entry.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IContentCacheManager;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.ObservableLatch;

import java.util.Collections;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MediaPreprocessUpdateHandler< Model extends ModelElement<?>> extends NotifyUpdateHandler<Model> {
    private final MediaPreprocessHandler mediaPreprocessor;

    public MediaPreprocessUpdateHandler(Model model, String testCacheName) {
        // Update support is on and the load starts incomplete, so the first performUpdate does the
        // work.
        super( model, testCacheName, true, false );
        mediaPreprocessor = new MediaPreprocessHandler( getAppContext() );
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
        // After the first run, update support is switched off, which also deactivates further
        // scheduled updates.
        enableUpdateSupport( false );
    }

    @Override
    public void performUpdate() {
        // Nothing left to do once the media was processed
        if(isLoadComplete()) {
            return;
        }

        // Only one thread preprocesses at a time; the finally block clears the flag on every exit
        // path.
        if(!isInUpdate.compareAndSet(false, true)) {
            if(isLogDebug())logDebug("performUpdate  - an update is already running, skip");
            return;
        }

        try {
            setLoadPostProcessLabel( "Process" );
            final String cacheName = getCacheName();
            final IContentCacheManager cacheManager = getCacheManager();
            final File mediaFile = cacheManager.getCachedFileIfExists( cacheName );

            if (mediaFile != null && mediaFile.exists()) {
                final long mediaFileSize = mediaFile.length();
                setLoadSize( mediaFileSize );
                // Size and progress are equal, so the load reads as fully downloaded while
                // post-processing runs.
                setLoadProgress( mediaFileSize );

                dispatchProgress( mediaFileSize );

                try {
                    mediaPreprocessor.preprocessMedia( cacheName, getTerminateSignal() );
                } catch (Throwable ex) {
                    // Errors raised once the handler is terminated are dropped without a warning.
                    if( !isTerminated() ) {
                        dispatchWarning( "Media preprocess error", ex );
                    }
                }

                setLoadPostProcessLabel( null );
                // Marked complete even after a preprocess error, so the early return stops later
                // updates from retrying this file.
                setLoadComplete( true );
                dispatchUpdate( ModelUpdateInfo.LOAD_COMPLETE );
            } else {
                // The load stays incomplete here, so a later performUpdate tries again.
                dispatchFailure( "No media found for " + cacheName, null );
            }
        } finally {
            isInUpdate.set( false );
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        mediaPreprocessor.markAccessed();
    }

    public static class MediaPreprocessHandler {
        final IAppContext appContext;
        /**
         * Starts empty and is replaced as a whole by an unmodifiable set, so markAccessed iterates
         * one consistent snapshot.
         */
        volatile Set<String> additionalCacheEntries = Collections.emptySet();

        public MediaPreprocessHandler(IAppContext appContext) {
            this.appContext = appContext;
        }

        public void preprocessMedia(String contentCacheName, ObservableLatch abortSignal) {

            final IMediaProcessor mediaProcessor = appContext.getMediaPreprocessor();
            // Processors fill this fresh set, and it is published only after processMedia returns.
            final Set<String> additionalCacheEntries = new HashSet<>();
            if (mediaProcessor != null) {
                mediaProcessor.processMedia( appContext, abortSignal, contentCacheName, additionalCacheEntries );
            }

            this.additionalCacheEntries = Collections.unmodifiableSet( additionalCacheEntries );
        }

        public void markAccessed() {
            final IContentCacheManager cacheManager = appContext.getCacheManager();

            for (String fileName : additionalCacheEntries) {
                // isCached is called for each extra entry, and its result is discarded.
                cacheManager.isCached( fileName );
            }
        }
    }

}
