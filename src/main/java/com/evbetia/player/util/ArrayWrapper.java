/*
 * Holds a reusable typed array plus a logical size, so callers can refill it without allocating
 * while capacity suffices. Capacity grows by doubling from the current length until it covers the
 * request, and growth either copies the old contents or discards them. Both assignFrom methods use
 * the discarding path because they overwrite from index 0. Fields are public, and size may be
 * smaller than the array length.
 */
package com.evbetia.player.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;

public class ArrayWrapper<T> {

    /**
     * Number of valid leading elements in data.
     */
    public int size;
    public T[] data;
    /**
     * Element class used by Array.newInstance to build arrays of the real element type.
     */
    public Class<T> type;

    public ArrayWrapper(int capacity, Class<T> type) {
        this.type = type;
        this.data = createArray(capacity);
        this.size = 0;
    }

    public void assignFrom(Collection<T> source) {
        ensureCapacity(source.size(), false);
        int index = 0;
        for (T item : source) {
            data[index++] = item;
        }
        // Size is the number of items actually copied from the collection.
        size = index;
    }

    public void assignFrom(T[] source) {
        assignFrom(source, 0, source.length);
    }

    public void assignFrom(T[] source, int start, int length) {
        ensureCapacity(length, false);
        // Copies length elements from position start of the source into the front of data.
        System.arraycopy(source, start, data, 0, length);
        size = length;
    }

    public T[] getData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    /**
     * Growing with preserverData false drops the previous contents.
     */
    public void setSize(int size, boolean preserverData) {
        ensureCapacity(size, preserverData);
        this.size = size;
    }

    public int getCapacity() {
        return data.length;
    }

    public void ensureCapacity(int capacity, boolean preserverData) {
        // Never shrinks. For example, length 3 and a request of 10 step 3, 6, 12 to 12; length 0
        // starts at 1, so a request of 5 gives 8.
        if (capacity > data.length) {
            int newCapacity = 1;
            if (data.length > 0) {
                newCapacity = data.length;
            }
            while (newCapacity < capacity) {
                newCapacity <<= 1;
            }

            if (preserverData) {
                // realloc
                T[] oldData = data;
                data = createArray(newCapacity);
                System.arraycopy(oldData, 0, data, 0, oldData.length);
            } else {
                // just recreate
                data = createArray(newCapacity);
            }
        }
    }

    public void clear() {
        clear(true);
    }

    public void clear(boolean cleanItems) {
        if (cleanItems) {
            // Nulls the whole array up to its capacity, releasing references beyond size as well.
            Arrays.fill(data, null);
        }
        size = 0;
    }

    public T[] createArray(int size) {
        return (T[]) Array.newInstance(type, size);
    }

    public static <T> ArrayWrapper<T> create(int capacity, Class<T> typeClass) {
        return new ArrayWrapper<T>(capacity, typeClass);
    }

}
