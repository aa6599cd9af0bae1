/*
 * Static helpers that make sets and maps, test collections for emptiness, and flatten a map or
 * collection into one log line.
 */
package com.evbetia.player.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CollectionsUtil {

    @SafeVarargs
    public static <T> Set<T> immutableSet(T... values) {
        // The HashSet drops duplicates and keeps no order, and the wrapper rejects changes;
        // immutableSet("a", "a") has one element.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<>();
    }

    public static <K, V> HashMap<K, V> newHashMap(int initialCapacity) {
        return new HashMap<>(initialCapacity);
    }

    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<>();
    }

    /**
     * One line "key=value; key=value" for logs; "null" for a null map.
     */
    public static String getLogLine(Map<?, ?> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // The separator goes before every entry but the first, so a map of a=1 and b=2 becomes
            // "a=1; b=2", and an empty map gives "".
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * One line "a, b, c" for logs; "null" for a null collection.
     */
    public static String getLogLine(Collection<?> collection) {
        if (collection == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // Elements appear in the collection's iteration order, and a null element prints as
        // "null".
        for (Object value : collection) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
