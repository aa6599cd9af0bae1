/*
 * Implements IApplicationServices by calling each service's static getRuntimeClient on every
 * request, so callers get whatever client the service currently publishes. Only the web server
 * client is an instance held by this object; it is created with the object and reused for its
 * lifetime.
 */
package com.evbetia.player.app.services;

import com.evbetia.player.app.services.restore.ViewerRestoreService;
import com.evbetia.player.app.services.webserver.EvbetiaWebServerServiceClient;
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient;

/** The services' runtime clients, as handed out by the Android app context. */
public class ApplicationServices implements IApplicationServices {
    /**
     * Created once together with this object and returned on every call.
     */
    private final IEvbetiaWebServerServiceClient webServerServiceClient = new EvbetiaWebServerServiceClient();

    @Override
    public ViewerActivityGuardMonitorService.IGuardMonitorServiceClient getGuardMonitor() {
        return ViewerActivityGuardMonitorService.getRuntimeClient();
    }

    @Override
    public LogRecorderService.ILogRecorderServiceClient getLogRecorder() {
        return LogRecorderService.getRuntimeClient();
    }

    @Override
    public NotificationQueueService.INotificationQueueServiceClient getNotificationQueue() {
        return NotificationQueueService.getRuntimeClient();
    }

    @Override
    public IEvbetiaWebServerServiceClient getWebServerServiceClient() {
        return webServerServiceClient;
    }

    @Override
    public ViewerRestoreService.IViewerRestoreClient getViewerRestore() {
        return ViewerRestoreService.getRuntimeClient();
    }
}
