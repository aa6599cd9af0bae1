/*
 * One-shot latch: set flips the flag, notifies the registered listeners and then empties the list.
 * addListener checks the flag under the same monitor that set writes it under. A listener is
 * therefore either already in the list that set notifies or is called directly.
 */
package com.evbetia.player.util;

/**
 * Indicates whether target condition met.
 */
class ObservableLatchDispatcherImpl implements ObservableLatch.ObservableLatchDispatcher {

	public boolean isSet;
	public WeakListenerList<ObservableLatch, Boolean> listeners = new WeakListenerList<>();

	public ObservableLatchDispatcherImpl() {}

	/**
	 * @return status of latch.
	 */
	@Override
	public synchronized boolean isSet() {
		return isSet;
	}

	/** Mark status achieved */
	@Override
	public void set() {
		synchronized (this) {
			isSet = true;
		}
		// Listeners are called outside the monitor, so a callback can query this latch without
		// waiting on it.
		listeners.update(this, Boolean.TRUE);
		listeners.clearListeners();

	}

	@Override
	public void addListener(IListener<ObservableLatch, Boolean> onSet) {
		boolean isFInished;
		synchronized (this) {
			isFInished = isSet();
			if(!isFInished) {
				listeners.addListener(onSet);
			}
		}
		if(isFInished) {
			onSet.update(this, Boolean.TRUE);
		}
	}

	@Override
	public void removeListener(IListener<ObservableLatch, Boolean> onSet) {
		listeners.removeListener(onSet);
	}

}
