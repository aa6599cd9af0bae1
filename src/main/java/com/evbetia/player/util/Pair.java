/*
 * Holds two public final values, with equals and hashCode based on both.
 */
package com.evbetia.player.util;

/**
 * Two values held together; either may be null.
 */
public class Pair<F, S> {

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equal(first, p.first) && Objects.equal(second, p.second);
    }

    @Override
    public int hashCode() {
        // The two hashes are combined by XOR, with null as 0, so Pair(a, b) and Pair(b, a) hash
        // alike and Pair(x, x) hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "Pair{" + first + " " + second + "}";
    }
}
