/*
 * A single access point for the guard monitor, log recorder, notification queue, web server and
 * viewer restore clients. Code can depend on this interface instead of each service's static
 * accessors.
 */
package com.evbetia.player.app.services;

import com.evbetia.player.app.services.restore.ViewerRestoreService;
import com.evbetia.player.app.services.webserver.IEvbetiaWebServerServiceClient;

/** Clients of the application's background services. */
public interface IApplicationServices {
    ViewerActivityGuardMonitorService.IGuardMonitorServiceClient getGuardMonitor();

    LogRecorderService.ILogRecorderServiceClient getLogRecorder();

    NotificationQueueService.INotificationQueueServiceClient getNotificationQueue();

    IEvbetiaWebServerServiceClient getWebServerServiceClient();

    ViewerRestoreService.IViewerRestoreClient getViewerRestore();
}
