/*
 * Notifies registered Runnable listeners that something changed by passing a snapshot of them to
 * appContext.runOnUIThread. Listeners are held as weak keys, so one that nothing else references
 * can disappear without removeListener being called.
 */
package com.evbetia.player.app.service;

import com.evbetia.player.app.conf.IAppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ServiceChangeDispatcher {

	Map<Runnable, Object> listeners;
	IAppContext appContext;

	public ServiceChangeDispatcher(IAppContext appContext) {
		this.listeners = new WeakHashMap<>(1);
		this.appContext = appContext;
	}

	public void addListener(final Runnable listener) {
		synchronized (listeners) {
			listeners.put(listener, null);
		}
	}

	public void removeListener(final Runnable listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void dispatch() {

		final List<Runnable> dispatchListeners;

		synchronized (listeners) { // Create listener copy
			dispatchListeners = new ArrayList<>(listeners.size());
			for (final Runnable listener : listeners.keySet()) {
				dispatchListeners.add(listener);
			}
		}

		// The copy taken under the lock fixes who is notified: listeners added or removed after
		// this point do not change this dispatch.
		appContext.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				synchronized (dispatchListeners) {
					for (Runnable listener : dispatchListeners) {
						listener.run();
					}
				}
			}
		});

	}

}
