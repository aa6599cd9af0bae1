/*
 * Maps keys to classes of a common base type for later lookup; registering an existing key
 * replaces its class.
 */
package com.evbetia.player.util;

import java.util.HashMap;
import java.util.Map;

public class ClassFactory<K, T> {

    protected Map<K, Class<? extends T>> classMap;

    public ClassFactory() {
        classMap = new HashMap<K, Class<? extends T>>();
    }

    public Class<? extends T> getClassBy(K key) {
        return classMap.get(key);
    }

    public void registerClass(K key, Class<? extends T> rmodel) {
        classMap.put(key, rmodel);
    }

    public void registerRawClass(K key, Class<?> rmodel) {
        // The cast is unchecked, so the class is stored exactly as given.
        classMap.put(key, (Class<? extends T>) rmodel);
    }

    public Map<K, Class<? extends T>> getAll() {
        // Returns a copy, so changes made by the caller do not alter the registrations.
        return new HashMap<>(classMap);
    }
}
