/*
 * Lets a value producer throw a chosen checked exception type to its caller.
 */
package com.evbetia.player.util.function;

/**
 * A supplier that may throw the checked exception E.
 */
@FunctionalInterface
public interface SupplierEx<R, E extends Throwable> {
    R get() throws E;
}
