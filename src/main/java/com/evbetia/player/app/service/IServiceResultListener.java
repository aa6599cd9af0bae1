/*
 * Both callbacks receive the request token, so one listener can tell several requests apart.
 */
package com.evbetia.player.app.service;

/**
 * Receives the outcome of an asynchronous request of an {@link AbstractHttpService}.
 */
public interface IServiceResultListener<T> {
    void onResult(AbstractHttpService.AsyncRequestToken request, T result);

    void onError(AbstractHttpService.AsyncRequestToken request, Exception ex, String errorMessage);
}
