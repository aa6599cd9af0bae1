/*
 * Compares character sequences by content regardless of their classes, treating two nulls as equal
 * and a single null as unequal.
 */
package com.evbetia.util;

public class StringUtil {

    public static boolean equal(CharSequence ch1, CharSequence ch2) {
        if (ch1 == null || ch2 == null)
            return ch1 == ch2;

        if (ch1.length() != ch2.length())
            return false;

        if (ch1 instanceof String) {
            return ((String) ch1).contentEquals(ch2);
        } else if (ch2 instanceof String) {
            return ((String) ch2).contentEquals(ch1);
        }

        // Lengths already match here, so a mismatch at any index decides the result.
        for (int i = ch1.length() - 1; i >= 0; i--)
            if (ch1.charAt(i) != ch2.charAt(i))
                return false;

        return true;
    }
}
