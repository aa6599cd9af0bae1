/*
 * Gives player components one place to get the application's shared collaborators: the stores, the
 * cache and report managers, the status, the user and access services, the events handler and its
 * executor, media preprocessing and the player API client. Components hold the provider rather
 * than each dependency, so the implementation decides how each one is built and shared.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.api.IPlayerApiServiceClient;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.user.IAccessService;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.status.PlayerStatus;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.model.propstore.RemoteEventPropertiesStore;
import com.evbetia.player.model.update.IMediaProcessor;
import com.evbetia.player.model.update.IThreadManager;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The shared services and stores of the application that player components look up through the
 * application context.
 */
public interface IDependenciesProvider {

    SharedStore getSharedStore();

    IContentCacheManager getCacheManager();

    IThreadManager getUpdateManager();

    IReportManager getReportManager();

    RemoteEventPropertiesStore getRemoteEventPropertiesStore();

    PlayerStatus getPlayerStatus();

    IPropertyStore getPlayerStore();

    UserService getUserService();

    IAccessService getAccessService();

    /**
     * Named as a factory, unlike the getters beside it; whether each call yields a fresh content
     * service is up to the implementation.
     */
    AppContentService createAppContentService();

    ScheduledExecutorService getRemoteEventsExecutor();

    EventsHandler getEventsHandler();

    IMediaProcessor getMediaPreprocessor();

    IPlayerApiServiceClient getPlayerApi();

    /**
     * Properties of the logged-in user's profile, e.g. the selected screen.
     */
    IPropertyStore getUserProfileProperties();
}
