/*
 * Handles updates for a model that needs no loading of its own. By default the constructors mark
 * the load complete and turn update support off. performUpdate does nothing, and the handler
 * reports no failed downloads and a complete load. With update support enabled, activation and
 * runUpdate pass through to UpdateHandlerBase; otherwise they only clear the active flag.
 * markAccessed refreshes the cache entry's access timestamp when a cache name is set.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelElement;

import org.apache.commons.lang3.StringUtils;

public class NotifyUpdateHandler<Model extends ModelElement<?>> extends UpdateHandlerBase< Model > implements IUpdateHandler<Model> {

    private volatile boolean enableUpdateSupport = false;

    public NotifyUpdateHandler(Model model, String cacheName) {
        super( model, cacheName );
        // Base state for every constructor; the other overloads chain here and then override
        // completeness or update support.
        setLoadComplete( true );
        enableUpdateSupport = false;
    }

    public NotifyUpdateHandler(Model model) {
        this(model, null);
    }

    public NotifyUpdateHandler(Model model, boolean isComplete) {
        this(model, null);
        setLoadComplete( isComplete );
    }

    public NotifyUpdateHandler(Model model, String cacheName, boolean enableUpdateSupport ) {
        this( model, cacheName );
        this.enableUpdateSupport = enableUpdateSupport;
    }

    public NotifyUpdateHandler(Model model, String cacheName, boolean enableUpdateSupport, boolean isComplete ) {
        this( model, cacheName );
        this.enableUpdateSupport = enableUpdateSupport;
        setLoadComplete( isComplete );
    }

    @Override
    public void activateUpdate() {
        if (enableUpdateSupport) {
            super.activateUpdate();
        } else {
            // With support off, activation requests only keep the handler inactive.
            setUpdateActive( false );
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if (enableUpdateSupport) {
            super.activateUpdateIfExpired();
        } else {
            setUpdateActive( false );
        }
    }

    @Override
    public void deactivateUpdate() {
        if (enableUpdateSupport) {
            super.deactivateUpdate();
        } else {
            setUpdateActive( false );
        }
    }

    @Override
    public void runUpdate() {
        if (enableUpdateSupport) {
            super.runUpdate();
        }
    }

    @Override
    public void performUpdate() {
        // do nothing
    }

    @Override
    public String getItemInfo() {
        return "Notification";
    }

    @Override
    public void markAccessed() {
        // With a single argument, isNoneBlank passes only for a non-null, non-blank cache name.
        if (StringUtils.isNoneBlank(getCacheName())) {
            AppContext.getInstance()
                    .getCacheManager()
                    .setAccessTimestamp( getCacheName() );
        }
    }

    @Override
    public boolean retryFailedDownloads() {
        return false;
    }

    @Override
    public void resetFailedDownloads() {
        // do nothing
    }

    @Override
    public boolean isCompletelyLoaded() {
        return true;
    }

    public void enableUpdateSupport(boolean enable) {
        enableUpdateSupport = enable;
        // The flag is cleared first, so deactivateUpdate takes its disabled branch and only clears
        // the active flag.
        if (!enableUpdateSupport) {
            deactivateUpdate();
        }
    }
}
