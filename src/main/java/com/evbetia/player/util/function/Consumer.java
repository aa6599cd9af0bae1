/*
 * A single-method callback that takes one value and returns nothing.
 */
package com.evbetia.player.util.function;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
