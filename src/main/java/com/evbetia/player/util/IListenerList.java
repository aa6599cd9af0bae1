/*
 * Holds IListener callbacks and offers an update call with the same arguments as IListener's.
 */
package com.evbetia.player.util;

public interface IListenerList<ObservableT, ArgT> {

    void addListener(IListener<ObservableT, ArgT> listener);

    void removeListener(IListener<ObservableT, ArgT> listener);

    void clearListeners();

    void update(ObservableT observable, ArgT arg);

    int size();

    boolean isEmpty();
}
