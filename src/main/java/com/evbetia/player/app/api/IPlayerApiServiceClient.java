/*
 * Two ways to reach the API. bind reports asynchronously through onReady or onError, while
 * bindAndWait blocks the caller and throws whatever stopped the binding.
 */
package com.evbetia.player.app.api;

/** Gives access to the player API, directly in the main process or through the bound PlayerApiService. */
public interface IPlayerApiServiceClient {

    interface OnPlayerApiReady {
        void onReady(IPlayerApi playerApi);

        void onError(Throwable error);
    }

    void bind(OnPlayerApiReady clientReadyHandler);

    /** Binds and waits up to waitMs (0: no limit) for the API. */
    IPlayerApi bindAndWait(long waitMs) throws Throwable;
}
