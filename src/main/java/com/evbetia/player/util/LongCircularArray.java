/*
 * Works like CircularArray but on primitive longs, with adding only at the end and popping at
 * either end. The array doubles when full, and item i sits at (head + i) modulo its length.
 */
package com.evbetia.player.util;

import java.util.NoSuchElementException;

/**
 * Double-ended queue of longs on a ring buffer; it grows when full.
 */
public class LongCircularArray {

    private long[] elements;
    private int head;
    private int size;

    public LongCircularArray(int capacity) {
        // A capacity below 1 becomes 1, so the modulo always has a nonzero length.
        elements = new long[Math.max(1, capacity)];
    }

    public int size() {
        return size;
    }

    public void addLast(long value) {
        if (size == elements.length) {
            long[] grown = new long[elements.length * 2];
            for (int i = 0; i < size; i++) {
                grown[i] = elements[(head + i) % elements.length];
            }
            elements = grown;
            head = 0;
        }
        elements[(head + size) % elements.length] = value;
        size++;
    }

    public long popFirst() {
        checkNotEmpty();
        // The popped slot is not cleared, since a long holds no reference.
        long value = elements[head];
        head = (head + 1) % elements.length;
        size--;
        return value;
    }

    public long popLast() {
        checkNotEmpty();
        long value = elements[(head + size - 1) % elements.length];
        size--;
        return value;
    }

    private void checkNotEmpty() {
        if (size == 0) {
            throw new NoSuchElementException("empty");
        }
    }
}
