/*
 * Keeps two indexes over the same listener registrations. One maps each listener to the single
 * CreativeEntry it watches, and the other maps each creative key to an entry holding all of its
 * listeners with their own timestamps. addListener and removeListener keep both maps in step, so a
 * listener is registered under one creative at a time. dispatchOnChange asks a caller-supplied
 * function for each creative's current timestamp and notifies only the listeners that are behind
 * it. clearAndDispatchReset empties both maps before sending onReset, and
 * moveByCreativeToAnotherMapIf transfers registrations to another instance with their timestamp
 * and label intact.
 */
package com.evbetia.player.model.item.change.impl;

import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.item.change.ContentChangeDispatcher;
import com.evbetia.player.util.function.Consumer;
import com.evbetia.player.util.function.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ContentChangeListenerMap {
    /**
     * Reverse index used to find and drop a listener's previous registration; a listener appears
     * here only while it is also in that CreativeEntry's listeners map.
     */
    final Map<ContentChangeDispatcher.ContentChangeListener, CreativeEntry> entriesByListener;
    /**
     * One entry per creative key; an entry emptied by the re-registration step inside addListener
     * is kept here and still counts in getCreativeCount.
     */
    final Map<String, CreativeEntry> entriesByCreative;
    final ObjectLogger logger;

    public static class CreativeEntry {
        /**
         * Highest timestamp already dispatched for this creative; dispatchOnChange skips the
         * creative unless the current timestamp is above it.
         */
        private long dispatchedLastModified;
        public final Map<ContentChangeDispatcher.ContentChangeListener, ListenerEntry> listeners;
        public final String creativeKey;

        public CreativeEntry(final String contentCreativeKey) {
            this.listeners = new HashMap<>();
            this.creativeKey = contentCreativeKey;
        }

        public long getDispatchedLastModified() {
            return dispatchedLastModified;
        }
        public void setDispatchedLastModified(final long lastModified) {
            dispatchedLastModified = lastModified;
        }

        /**
         * Adds / updates a listener entry in map indexed by <code>listener</code>; if creative has no current listeners: resets <code>dispatchedLastModified</code> to <code>lastModified</code>;
         * ensures <code>dispatchedLastModified</code> is not greater than <code>lastModified</code>
         */
        public ListenerEntry addListener(final ContentChangeDispatcher.ContentChangeListener listener, final long lastModified, final String label) {
            // For a first listener, including on a kept empty entry, the previous dispatched value
            // is not carried over and starts at this listener's timestamp.
            if (listeners.isEmpty()) {
                dispatchedLastModified = lastModified;
            }
            final ListenerEntry listenerEntry = new ListenerEntry(this.creativeKey, listener, lastModified, label);
            // put replaces any existing entry for the same listener, so each listener holds one
            // timestamp per creative.
            listeners.put(listener, listenerEntry);
            // Lowering the value lets an older listener still be reached. Example: dispatched 200
            // and a new listener at 150 give 150, so a later timestamp of 180 passes the creative
            // check in dispatchOnChange; listeners already at 200 then skip it by their own check.
            if (dispatchedLastModified > lastModified) {
                dispatchedLastModified = lastModified;
            }
            return listenerEntry;
        }

        public ListenerEntry removeListener(final ContentChangeDispatcher.ContentChangeListener listener) {
            return listeners.remove(listener);
        }

        public boolean hasListeners() {
            return !listeners.isEmpty();
        }
    }

    public static class ListenerEntry {
        final ContentChangeDispatcher.ContentChangeListener listener;
        final String creativeKey;
        /**
         * Last timestamp this listener registered with or was notified about; dispatchOnChange
         * advances it after each onChange.
         */
        private long lastModified;
        final String label;

        public ListenerEntry(final String creativeKey, final ContentChangeDispatcher.ContentChangeListener listener, final long lastModified, final String label) {
            this.listener = listener;
            this.creativeKey = creativeKey;
            this.lastModified = lastModified;
            this.label = label;
        }

        public long getLastModified() {
            return this.lastModified;
        }
        public void setLastModified(final long lastModified) {
            this.lastModified = lastModified;
        }
    }

    public ContentChangeListenerMap(final String logLabel, final ILogger log, boolean isVerboseTrace) {
        this.entriesByListener = new HashMap<>();
        this.entriesByCreative = new HashMap<>();
        this.logger = ObjectLogger.create(log, this, logLabel, isVerboseTrace);
    }

    public void addListener(
            final ContentChangeDispatcher.ContentChangeListener listener,
            final String contentCreativeKey,
            final long lastModified,
            final String label) {
        // Any earlier registration is dropped first so the listener ends up under exactly one
        // creative; passing true keeps an emptied creative entry in place, so re-adding under the
        // same key reuses it.
        removeListener(listener, true);
        CreativeEntry creativeEntry = entriesByCreative.get(contentCreativeKey);
        if (creativeEntry == null) {
            creativeEntry = new CreativeEntry(contentCreativeKey);
            entriesByCreative.put(contentCreativeKey, creativeEntry);
        } // if

        entriesByListener.put(listener, creativeEntry);

        final ListenerEntry listenerEntry = creativeEntry.addListener(listener, lastModified, label);

        traceEntry("addListener", creativeEntry, listenerEntry, logger);
    }

    /**
     * Public removal drops a creative entry as soon as its last listener is gone; the result tells
     * the caller which key was affected and whether it vanished.
     */
    public ContentChangeListenerMap.RemovalResult removeListener(final ContentChangeDispatcher.ContentChangeListener listener) {
        return removeListener(listener, false);
    }

    private ContentChangeListenerMap.RemovalResult removeListener(
            final ContentChangeDispatcher.ContentChangeListener listener,
            final boolean retainEmptyCreative) {
        // An unregistered listener yields a result with a null key and a false flag, so callers
        // can call removal unconditionally.
        final CreativeEntry creativeEntry = entriesByListener.remove(listener);
        boolean isCreativeRemove = false;
        if (creativeEntry != null) {
            final ListenerEntry listenerEntry = creativeEntry.removeListener(listener);
            traceRemove("removeListener", creativeEntry, listenerEntry, logger);

            if (!creativeEntry.hasListeners() && !retainEmptyCreative) {
                isCreativeRemove = true;
            }
            if (isCreativeRemove) {
                entriesByCreative.remove(creativeEntry.creativeKey);
                logger.trace("creativeRemoved " + creativeEntry.creativeKey);
            }
            return new ContentChangeListenerMap.RemovalResult(creativeEntry.creativeKey, isCreativeRemove);
        }
        return new ContentChangeListenerMap.RemovalResult(null, false);
    }

    public int getCreativeCount() {
        return entriesByCreative.size();
    }

    public boolean isNotEmpty() {
        return !entriesByListener.isEmpty();
    }

    /**
     * Stops at the first creative key the predicate accepts; with no creatives it returns false.
     */
    public boolean matchesCreative(Function<String, Boolean> predicate) {
        for (String key : entriesByCreative.keySet()) {
            if (predicate.apply(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listeners are called while both maps are being iterated, so onChange must not add or remove
     * registrations on this map.
     */
    public void dispatchOnChange(Function<CreativeEntry, Long> getModified) {
        for (CreativeEntry creativeEntry : entriesByCreative.values()) {
            final long modified = getModified.apply(creativeEntry);
            // Example: dispatched 100, listeners at 100 and 150, current 150; only the first
            // listener gets onChange, then both listeners and the creative hold 150.
            if (creativeEntry.getDispatchedLastModified() < modified) {
                if (logger.isLogTrace()) {
                    logger.trace("dispatchOnChange creative " + creativeEntry.creativeKey + " " + modified + " -> " + creativeEntry.getDispatchedLastModified());
                }
                for (ListenerEntry listenerEntry : creativeEntry.listeners.values()) {
                    if (listenerEntry.getLastModified() < modified) {
                        traceEntry("dispatchOnChange " + modified + " -> ", creativeEntry, listenerEntry, logger);
                        listenerEntry.listener.onChange(creativeEntry.creativeKey, modified);
                        listenerEntry.setLastModified(modified);
                    } // if
                } // for listener
                // Recorded even when no listener was behind, so the same timestamp is not examined
                // again.
                creativeEntry.setDispatchedLastModified(modified);
            } // if
        } // for creative
    } // dispatchOnChange


    /**
     * Returns a separate list so callers can remove the matched entries without changing the maps
     * while they are iterated.
     */
    private List<ListenerEntry> filterByCreative(Function<String, Boolean> creativeCondition) {
        final List<ListenerEntry> filtered = new ArrayList<>();
        for (CreativeEntry creativeEntry : entriesByCreative.values()) {
            if (creativeCondition.apply(creativeEntry.creativeKey)) {
                for (ListenerEntry listenerEntry : creativeEntry.listeners.values()) {
                    filtered.add(listenerEntry);
                }
            }
        }
        return filtered;
    }

    /**
     * Each matched listener is removed here, which drops creatives left empty, then re-added to
     * toMap with its own timestamp and label, and only then passed to onMove.
     */
    public void moveByCreativeToAnotherMapIf(final ContentChangeListenerMap toMap, Function<String, Boolean> creativeCondition, Consumer<ListenerEntry> onMove) {
        final List<ListenerEntry> moved = filterByCreative(creativeCondition);
        for (ListenerEntry listenerEntry : moved) {
            removeListener(listenerEntry.listener);
            toMap.addListener(listenerEntry.listener, listenerEntry.creativeKey, listenerEntry.getLastModified(), listenerEntry.label);
            onMove.accept(listenerEntry);
        }
    }

    /**
     * Both maps are cleared before any onReset call, so a listener re-registering from inside
     * onReset lands in fresh entries rather than the snapshot being iterated.
     */
    public void clearAndDispatchReset() {
        List<CreativeEntry> removed = new ArrayList<>(entriesByCreative.values());
        entriesByListener.clear();
        entriesByCreative.clear();
        for (CreativeEntry creativeEntry : removed) {
            for (ListenerEntry listenerEntry : creativeEntry.listeners.values()) {
                traceRemove("removed, dispatchReset", creativeEntry, listenerEntry, logger);

                // Each listener receives the creative's dispatched timestamp, not its own.
                listenerEntry.listener.onReset(creativeEntry.creativeKey, creativeEntry.getDispatchedLastModified());
            } // for listener
        } // for creative
    } // clearAndDispatchReset

    private static void traceRemove(String message, CreativeEntry creativeEntry, ListenerEntry listenerEntry, ObjectLogger logger) {
        if (logger.isLogTrace()) {
            // identityHashCode tells listener objects apart in the log; a null label prints as the
            // text null through the string concatenation.
            logger.trace(String.format(Locale.getDefault(),  "%s (@%s, %s, '%s')",
                    message, System.identityHashCode(listenerEntry.listener), creativeEntry.creativeKey,
                    "" + listenerEntry.label));
        }
    }

    private static void traceEntry(String message, CreativeEntry creativeEntry, ListenerEntry listenerEntry, ObjectLogger logger) {
        if (logger.isLogTrace()) {
            logger.trace(String.format(Locale.getDefault(),  "%s (@%s, %s, listenerTs: %d, dispatchedTs: %d, '%s')",
                    message, System.identityHashCode(listenerEntry.listener), creativeEntry.creativeKey,
                    listenerEntry.getLastModified(), creativeEntry.getDispatchedLastModified(),
                    "" + listenerEntry.label));
        }
    }

    /**
     * creativeKey is null when the listener was not registered; isCreativeRemoved is true only
     * when public removal emptied and dropped that creative.
     */
    public static class RemovalResult {
        final String creativeKey;
        final boolean isCreativeRemoved;

        public RemovalResult(final String creativeKey, final boolean isCreativeRemoved) {
            this.creativeKey = creativeKey;
            this.isCreativeRemoved = isCreativeRemoved;
        }
    }
}
