/*
 * Items sit in an array used as a ring: head marks the first item and size counts them, so index i
 * lives at (head + i) modulo the array length. Adding at the end doubles the array when full.
 * Popping from either end moves head or shrinks size and clears the freed slot.
 */
package com.evbetia.player.util;

import java.util.NoSuchElementException;

/**
 * Double-ended queue on a ring buffer; it grows when full.
 */
public class CircularArray<T> {

    private Object[] elements;
    private int head;
    private int size;

    public CircularArray(int capacity) {
        // A capacity of zero or less still gets one slot, so the modulo never divides by zero.
        elements = new Object[Math.max(1, capacity)];
    }

    public int size() {
        return size;
    }

    public void addLast(T item) {
        if (size == elements.length) {
            grow();
        }
        // Example: with length 4, head 3 and size 2, the new item goes to (3 + 2) % 4 = 1.
        elements[(head + size) % elements.length] = item;
        size++;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return (T) elements[(head + index) % elements.length];
    }

    public T getFirst() {
        checkNotEmpty();
        return get(0);
    }

    public T getLast() {
        checkNotEmpty();
        return get(size - 1);
    }

    public T popFirst() {
        T item = getFirst();
        elements[head] = null;
        head = (head + 1) % elements.length;
        size--;
        return item;
    }

    public T popLast() {
        T item = getLast();
        elements[(head + size - 1) % elements.length] = null;
        size--;
        return item;
    }

    /**
     * Removes the first item, appends the given one and returns the removed item.
     */
    public T popFirstAddLast(T item) {
        // On an empty array this throws before anything is added.
        T removed = popFirst();
        addLast(item);
        return removed;
    }

    public void clear() {
        // Popping one by one nulls every used slot, which resetting size alone would not do.
        while (size > 0) {
            popLast();
        }
    }

    /**
     * Replaces the content of dst with the items of this array, in order.
     */
    public void copy(CircularArray<T> dst) {
        dst.clear();
        for (int i = 0; i < size; i++) {
            dst.addLast(get(i));
        }
    }

    private void checkNotEmpty() {
        if (size == 0) {
            throw new NoSuchElementException("empty");
        }
    }

    private void grow() {
        // Copies the items in logical order to the start of the new array, so head can reset to 0.
        // For example, length 4 and head 2 map slots 2, 3, 0, 1 to 0, 1, 2, 3.
        Object[] grown = new Object[elements.length * 2];
        for (int i = 0; i < size; i++) {
            grown[i] = elements[(head + i) % elements.length];
        }
        elements = grown;
        head = 0;
    }
}
