/*
 * Exposes part of a char array as a CharSequence. The array is shared, so later writes to it show
 * through.
 */
package com.evbetia.util;

/**
 * A window (offset, count) on a char array, read as a CharSequence without copying.
 */
public class Segment implements CharSequence {

    public char[] array;
    public int offset;
    public int count;

    public Segment() {
    }

    public Segment(char[] array, int offset, int count) {
        this.array = array;
        this.offset = offset;
        this.count = count;
    }

    @Override
    public int length() {
        return count;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= count) {
            throw new StringIndexOutOfBoundsException(index);
        }
        // Indexes are relative to the window: with offset 4 and count 3, charAt(2) reads array[6].
        return array[offset + index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        if (start < 0 || end > count || start > end) {
            throw new StringIndexOutOfBoundsException("start " + start + ", end " + end + ", length " + count);
        }
        // end is exclusive, and the subsequence shares the same array with only its offset
        // shifted.
        return new Segment(array, offset + start, end - start);
    }

    @Override
    public String toString() {
        return array == null ? "" : new String(array, offset, count);
    }
}
