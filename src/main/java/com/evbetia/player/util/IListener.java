/*
 * A callback that receives the observable and an argument.
 */
package com.evbetia.player.util;

public interface IListener<ObservableT, ArgT> {
    void update(ObservableT observable, ArgT arg);
}
