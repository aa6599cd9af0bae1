/*
 * Keys and values live in two parallel arrays kept sorted by key and searched by binary search
 * over the first size entries. Both arrays start at 4 slots and double when full.
 */
package com.evbetia.player.util;

import java.util.Arrays;

/**
 * Map from int keys to values, kept sorted by key (for platforms without android.util.SparseArray).
 */
public class SparseArray<T> {

    private int[] keys = new int[4];
    private Object[] values = new Object[4];
    private int size;

    public int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    public T get(int key) {
        int idx = Arrays.binarySearch(keys, 0, size, key);
        // A missing key and a key stored with null both give null.
        return idx >= 0 ? (T) values[idx] : null;
    }

    public void put(int key, T value) {
        int idx = Arrays.binarySearch(keys, 0, size, key);
        if (idx >= 0) {
            values[idx] = value;
            return;
        }
        // binarySearch returns -(insertion point) - 1 on a miss, so ~idx is the insertion point.
        // With keys [2, 5, 9], key 7 gives -3, then 2, and 9 shifts right.
        idx = ~idx;
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        System.arraycopy(keys, idx, keys, idx + 1, size - idx);
        System.arraycopy(values, idx, values, idx + 1, size - idx);
        keys[idx] = key;
        values[idx] = value;
        size++;
    }

    /**
     * Same as put(); cheaper when the key is larger than every key already held.
     */
    public void append(int key, T value) {
        // A key not above the last one falls back to put, which keeps the order and replaces a
        // duplicate.
        if (size > 0 && key <= keys[size - 1]) {
            put(key, value);
            return;
        }
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            values = Arrays.copyOf(values, size * 2);
        }
        keys[size] = key;
        values[size] = value;
        size++;
    }

    /**
     * The values in key order.
     */
    public Object[] getValues() {
        return Arrays.copyOf(values, size);
    }
}
