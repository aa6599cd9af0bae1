package com.evbetia.player.app.service;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sends the outcome of a request, either a typed result or an error, to every registered
 * IServiceResultListener, with the calls passed to appContext.runOnUIThread. Listeners are weak
 * keys of a WeakHashMap with null values. The map therefore acts as a set that holds no duplicates
 * and drops listeners that nothing else references. Both dispatch methods copy the set under its
 * lock and then notify from the copy, so adding or removing a listener during a callback does not
 * disturb the loop.
 */
public class ServiceResultDispatcher<T> {

	Map<IServiceResultListener<T>, Object> listeners;
	IAppContext appContext;

	public ServiceResultDispatcher(IAppContext appContext) {
		this.listeners = new WeakHashMap<>(1);
		this.appContext = appContext;
	}

	public void addListener(final IServiceResultListener<T> listener) {
		synchronized (listeners) {
			listeners.put(listener, null);
		}
	}

	public void removeListener(final IServiceResultListener<T> listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Every listener receives the same request token, which lets each one tell which call produced
	 * this result.
	 */
	public void dispatchResult(final AbstractHttpService.AsyncRequestToken request, final T result) {

		final List<IServiceResultListener<T>> dispatchListeners;

		synchronized (listeners) { // Create listener copy
			dispatchListeners = new ArrayList<>(listeners.size());
			for (final IServiceResultListener<T> listener : listeners.keySet()) {
				dispatchListeners.add(listener);
			}
		}

		appContext.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				synchronized (dispatchListeners) {
					for (IServiceResultListener<T> listener : dispatchListeners) {
						listener.onResult(request, result);
					}
				}
			}
		});

	}

	public void dispatchError(final AbstractHttpService.AsyncRequestToken request, final Exception ex, final String errorMessage) {

		final List<IServiceResultListener<T>> dispatchListeners;

		synchronized (listeners) { // Create listener copy
			dispatchListeners = new ArrayList<>(listeners.size());
			for (final IServiceResultListener<T> listener : listeners.keySet()) {
				dispatchListeners.add(listener);
			}
		}

		appContext.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				synchronized (dispatchListeners) {
					for (IServiceResultListener<T> listener : dispatchListeners) {
						listener.onError(request, ex, errorMessage);
					}
				}
			}
		});

	}

}
