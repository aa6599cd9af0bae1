/*
 * The Context lets implementations start or bind the service.
 */
package com.evbetia.player.app.services;

import android.content.Context;

/** A client of a long-running service that can be asked to keep (or bring) the service alive. */
public interface IKeepAliveServiceClient {
    void keepAlive(Context context);
}
