/*
 * Exposes a value together with a close() call for its holder.
 */
package com.evbetia.player.util;

/**
 * A held value that is given back with close().
 */
public interface Reference<T> {

    T getValue();

    void close();
}
