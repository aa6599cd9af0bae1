/*
 * Splits a latch into a read side, for checking and listening, and a dispatcher side that alone
 * adds set().
 */
package com.evbetia.player.util;

/**
 * A one-way flag that listeners can wait on: once set it stays set.
 */
public interface ObservableLatch {

    boolean isSet();

    void addListener(IListener<ObservableLatch, Boolean> onSet);

    void removeListener(IListener<ObservableLatch, Boolean> onSet);

    interface ObservableLatchDispatcher extends ObservableLatch {
        void set();
    }

    /**
     * Callers get the dispatcher side and can pass on just the ObservableLatch view of it.
     */
    static ObservableLatchDispatcher create() {
        return new ObservableLatchDispatcherImpl();
    }
}
