/*
 * Routes each change listener into one of two ContentChangeListenerMap instances. screenListeners
 * holds keys found in the current screen's composite timestamps, and headerListeners holds all
 * other keys, which are also registered in a ContentModifiedHeadersHandler. Screen loads arrive
 * through updateLoadingScreen or updateUnchangedScreen, which dispatch changes from screen
 * timestamps and from header timestamps. Each HTTP connection passes through requestScreenHeaders
 * and processScreenHeaders. When a new screen moves a listened creative between the two sources,
 * the header listeners are reset. Registration, screen updates and header calls are synchronized
 * on this object, which guards both maps and the handler.
 */
package com.evbetia.player.model.item.change.impl;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.ScreenCompositeModified;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.item.change.ContentChangeDispatcher;

import java.net.HttpURLConnection;

/**
 * Dispatch content modified events by timestamp received from header or from screen composite timestamps;
 * creatives not managed by the current screen are tracked through request / response headers
 */

public class ContentChangeScreenDispatcher implements ContentChangeDispatcher {
    /**
     * Limit on distinct creatives tracked through headers; screen-managed creatives do not count
     * toward it.
     */
    public static int MAX_CONTENT_CREATIVES = 25;
    private final ContentModifiedHeadersHandler headersHandler;
    private final ContentChangeListenerMap headerListeners;
    private final ContentChangeListenerMap screenListeners;
    private final ScreenPlayerModel player;
    /**
     * Composite timestamps of the last screen loaded while listeners existed; read by
     * dispatchScreenChanges and resetIfItemMoved.
     */
    private ScreenCompositeModified screenManagedTs;
    private ScreenModel currentScreen;

    private final ObjectLogger logger;

    public ContentChangeScreenDispatcher(ScreenPlayerModel player) {
        this.player = player;
        // Starts from the loading screen so addModifiedListener can route listeners before any
        // update call.
        this.currentScreen = player.getLoadingScreen();
        ILogger log = player.getAppContext().getLogger();
        // One configuration flag turns on verbose tracing in the handler, both maps and this
        // object.
        final boolean isVerboseTrace = player.getAppContext().getEnvConf().getBool("trace.embed.change", false);
        this.headersHandler = new ContentModifiedHeadersHandler(player, player.getKey(), log, isVerboseTrace);

        this.headerListeners = new ContentChangeListenerMap("HeaderListeners", log, isVerboseTrace);
        this.screenListeners = new ContentChangeListenerMap("ScreenListeners", log, isVerboseTrace);
        this.logger = ObjectLogger.create(log, this, isVerboseTrace);
    }

    public synchronized void updateLoadingScreen(ScreenModel currentScreen) {
        this.currentScreen = currentScreen;

        // Without listeners only the screen reference changes; screenManagedTs keeps its previous
        // value.
        if (currentScreen != null && (headerListeners.isNotEmpty() || screenListeners.isNotEmpty())) {
            logger.trace("updateLoadingScreen");
            screenManagedTs = currentScreen.compositeModifiedTs.getValue();

            // Reclassification runs first, so header listeners it resets are gone before the
            // screen dispatch and then the header dispatch run.
            resetIfItemMoved();
            dispatchScreenChanges();
            dispatchHeaderChanges();
        }
    }

    public synchronized void updateUnchangedScreen(ScreenModel currentScreen) {
        // For the same screen object, headers are dispatched only when commitChanges returns true;
        // a different screen is handled as a full load.
        if (this.currentScreen == currentScreen) {
            if (headersHandler.commitChanges()) {
                dispatchHeaderChanges();
            }
        } else {
            logger.warn("unchanged screen differs");
            updateLoadingScreen(currentScreen);
        }
    }

    public synchronized void onScreenLoadComplete() {
    }

    public void dispatchScreenChanges() {
        if (screenListeners.isNotEmpty()) {
            screenListeners.dispatchOnChange(creativeEntry -> screenManagedTs.getCompositeModifiedTs(creativeEntry.creativeKey));
        }
    }

    public void dispatchHeaderChanges() {
        if (headerListeners.isNotEmpty()) {
            // The fallback is the creative's own dispatched value, so a key unknown to the handler
            // never counts as changed.
            headerListeners.dispatchOnChange(creativeEntry -> headersHandler.getModified(creativeEntry.creativeKey, creativeEntry.getDispatchedLastModified()));
        }
    }


    /**
     * If any listened creative moved between the screen and the header tracking:
     * moves listeners of creatives no longer on the screen to header listeners,
     * then clears header listeners and dispatches reset to them
     */
    private void resetIfItemMoved() {
        // True when a header-tracked creative now appears in the screen's composite timestamps.
        boolean hasMovedToScreen = headerListeners.isNotEmpty() && headerListeners.matchesCreative(
            key -> screenManagedTs.hasCompositeKey(key));

        // True when a screen-tracked creative is missing from the new screen's composite
        // timestamps.
        boolean hasMovedFromScreen = screenListeners.isNotEmpty() && screenListeners.matchesCreative(
            key -> !screenManagedTs.hasCompositeKey(key));

        if (hasMovedToScreen || hasMovedFromScreen) {
            logger.debug("listener items changed, resetting header listeners");
            if (hasMovedFromScreen) {
                logger.trace("moving screen removed creatives to header listeners");
                // onMove records each moved creative's timestamp in the handler without the limit
                // check that addHeaderListener applies.
                screenListeners.moveByCreativeToAnotherMapIf(
                    headerListeners,
                    key -> !screenManagedTs.hasCompositeKey(key),
                    listenerEntry -> headersHandler.addCreative(listenerEntry.creativeKey, listenerEntry.getLastModified())
                );
            } // if move to headers

            logger.trace("clear and reset header listeners");

            // Active header timestamps are written into the preload cache before the listeners are
            // dropped, so those values are kept.
            headersHandler.syncPreloadAndClearActive();
            // Every header listener, including those just moved from the screen, receives onReset
            // and is no longer registered.
            headerListeners.clearAndDispatchReset();
        } // if
    } // resetIfItemMoved


    @Override
    public synchronized void addModifiedListener(ContentChangeListener listener,
                                                 String contentCreativeKey, long lastModified, String label)
        throws EmbedLimitException {
        // With no current screen, or a key outside its composite timestamps, the listener goes
        // through headers; it is first removed from the other map so it lives in one map only.
        if (currentScreen != null && currentScreen.compositeModifiedTs.getValue().hasCompositeKey(contentCreativeKey)) {
            removeHeaderListener(listener);
            screenListeners.addListener(listener, contentCreativeKey, lastModified, label);
        } else {
            screenListeners.removeListener(listener);
            addHeaderListener(listener, contentCreativeKey, lastModified, label);
        }
    }

    private void addHeaderListener(ContentChangeListener listener,
                                   String contentCreativeKey, long lastModified, String label)
        throws EmbedLimitException {
        // Added before the count check so re-registering under a key already tracked is not
        // counted twice. Example: with 25 creatives tracked, a new key gives 26, over 25, so it is
        // removed again and the exception reports limit 25, used 26.
        headerListeners.addListener(listener, contentCreativeKey, lastModified, label);
        if (headerListeners.getCreativeCount() > MAX_CONTENT_CREATIVES) {
            final int used = headerListeners.getCreativeCount();
            headerListeners.removeListener(listener);
            throw new EmbedLimitException(MAX_CONTENT_CREATIVES, used);
        }

        // Reached only under the limit; the handler keeps the larger timestamp if the key is
        // already tracked.
        headersHandler.addCreative(contentCreativeKey, lastModified);
    }


    @Override
    public synchronized void removeModifiedListener(ContentChangeListener listener) {
        // While the player terminates, removals are skipped and registrations stay in place.
        if (!isTerminating()) {
            screenListeners.removeListener(listener);
            removeHeaderListener(listener);
        }
    }

    private void removeHeaderListener(final ContentChangeListener listener) {
        final ContentChangeListenerMap.RemovalResult removalResult = headerListeners.removeListener(listener);
        // The handler forgets a key only when its last header listener is gone.
        if (removalResult.isCreativeRemoved) {
            headersHandler.removeCreative(removalResult.creativeKey);
        } // if empty
    }

    public synchronized void requestScreenHeaders(HttpURLConnection connection) {
        headersHandler.requestScreenHeaders(connection);
    }

    public synchronized void processScreenHeaders(HttpURLConnection connection) {
        headersHandler.processScreenHeaders(connection);
    }

    @Override
    public synchronized long getModified(String contentCreativeKey, long defValue) {
        // Screen timestamps answer for keys the current screen carries; other keys go to the
        // handler, which tries its active map, then the preload cache with defValue.
        ScreenCompositeModified compositeTs = this.currentScreen.compositeModifiedTs.getValue();
        if (compositeTs.hasCompositeKey(contentCreativeKey)) {
            return compositeTs.getCompositeModifiedTs(contentCreativeKey);
        } else {
            return headersHandler.getModified(contentCreativeKey, defValue);
        }
    }

    public static boolean hasCachedHeaders(IAppContext appContext, String screenKey) {
        return ContentModifiedHeadersHandler.hasCachedModified(appContext, screenKey);
    }

    public boolean isTerminating() {
        return player.isTerminating();
    }
}
