/*
 * Records GL object handles grouped by a name, and rejects any record or removal made from a
 * thread other than the one set with setVerifyThread. getAllocationsSize sums the handles across
 * all names.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AllocationTracker {

    /**
     * Each set holds distinct handles, so recording the same handle twice under one name counts
     * once.
     */
    public Map<String, Set<Integer>> nameToHandles = new HashMap<String, Set<Integer>>(16);
    public Thread verifyThread;

    public void setVerifyThread(Thread thread) {
        verifyThread = thread;
    }

    public void addAllocation(String name, int handle) {
        if (Thread.currentThread() != verifyThread) {
            throw new RuntimeException("wrong allocation thread, exprected " + verifyThread.getName() + " got "
                    + Thread.currentThread().getName());
        }
        Set<Integer> allocSet = nameToHandles.get(name);

        if (allocSet == null) {
            allocSet = new HashSet<Integer>(16);
            nameToHandles.put(name, allocSet);
        }

        allocSet.add(handle);
    }

    public void removeAllocation(String name, int handle) {
        if (Thread.currentThread() != verifyThread) {
            throw new RuntimeException("wrong delete thread, exprected " + verifyThread.getName() + " got "
                    + Thread.currentThread().getName());
        }

        Set<Integer> allocSet = nameToHandles.get(name);
        if (allocSet != null) {
            // Removing an unknown name or handle does nothing. A set that becomes empty stays in
            // the map and adds zero to the total.
            allocSet.remove(handle);
        }
    }

    public void clearAll() {
        nameToHandles.clear();
    }

    /**
     * Returns the live map, not a copy, so callers see the tracker's state and can change it.
     */
    public Map<String, Set<Integer>> getAllocations() {
        return nameToHandles;
    }

    public int getAllocationsSize() {
        int size = 0;
        for (Set<Integer> allocations : nameToHandles.values()) {
            size += allocations.size();
        }

        return size;
    }
}
