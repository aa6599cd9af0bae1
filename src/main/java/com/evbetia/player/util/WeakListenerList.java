/*
 * A listener registry that reaches listeners only through weak references, so registering does not
 * keep a listener reachable. Entries whose referent was collected are pruned by add (once there is
 * more than one entry), by remove and by update. Mutations and update's snapshot synchronize on
 * this instance. Callbacks run outside the lock on a copied list, so a listener may add or remove
 * listeners during update, and the change takes effect on the next update. Callers must hold their
 * own strong reference to each listener, or it can stop receiving updates.
 */
package com.evbetia.player.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakListenerList<ObservableT, ArgT> implements IListenerList<ObservableT, ArgT> {

    /**
     * Null until the first add; size and isEmpty treat null as empty.
     */
    List<WeakReference<? extends IListener<ObservableT, ArgT>>> listeners;

    @Override
    public synchronized void addListener(final IListener<ObservableT, ArgT> listener) {
        // lazy initialization
        if (listeners == null) {
            listeners = new ArrayList<>(1);
        }

        // purge collected entries only when the list holds more than one entry
        if (listeners.size() > 1) {
            final Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> refIt = listeners.iterator();
            while (refIt.hasNext()) {
                // flush collected entries first
                final IListener<ObservableT, ArgT> refListener = refIt.next().get();
                if (refListener == null) {
                    refIt.remove();
                }
            }
        }

        // just add, so it could be duplicates
        listeners.add(new WeakReference<IListener<ObservableT, ArgT>>(listener));
    }

    @Override
    public synchronized void removeListener(final IListener<ObservableT, ArgT> listener) {
        // Removes the first live entry equal to listener, plus any collected entries met before
        // it; listener must be non-null because equals is called on it.
        if (listeners != null) {
            final Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> refIt = listeners.iterator();
            while (refIt.hasNext()) {
                final IListener<ObservableT, ArgT> refListener = refIt.next().get();
                // remove matching plus also collect null entries
                if (listener.equals(refListener) || refListener == null) {
                    refIt.remove();
                    // remove only first occurrence
                    if (refListener != null) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public synchronized void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * For example, with three entries of which one was collected, the dead entry is removed and
     * the two live listeners are notified in insertion order. A listener added twice is notified
     * twice.
     */
    @Override
    public void update(final ObservableT observable, final ArgT arg) {
        List<IListener<ObservableT, ArgT>> aliveListeners = null;
        synchronized (this) {
            if (listeners != null) {
                aliveListeners = new ArrayList<>(listeners.size());
                // copy entries which still have strong reference
                // and remove all collected references

                final Iterator<WeakReference<? extends IListener<ObservableT, ArgT>>> refIt = listeners.iterator();
                while (refIt.hasNext()) {
                    final IListener<ObservableT, ArgT> refListener = refIt.next().get();
                    if (refListener != null) {
                        aliveListeners.add(refListener);
                    } else {
                        refIt.remove();
                    }
                }
            }
        }
        if (aliveListeners != null) {
            for (IListener<ObservableT, ArgT> listener : aliveListeners) {
                listener.update(observable, arg);
            }
        }
    }

    @Override
    public synchronized int size() {
        return listeners != null ? listeners.size() : 0;
    }

    @Override
    public synchronized boolean isEmpty() {
        return listeners != null ? listeners.isEmpty() : true;
    }
}
