/*
 * A single-method transform from a T to an R.
 */
package com.evbetia.player.util.function;

@FunctionalInterface
public interface Function<T, R> {
    R apply(T t);
}
