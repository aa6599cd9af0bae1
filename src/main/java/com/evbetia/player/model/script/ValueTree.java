/*
 * A ValueNode root that takes a reentrant read-write lock around child lookups and expression
 * evaluation, and tells weakly held listeners which nodes changed on each commit. commitChanges
 * builds a change set only when listeners exist, lets the superclass fill it and report whether
 * anything changed, then hands the set to the listener list. Because the lock is reentrant, a
 * thread holding the write lock may still call the read-locked lookups.
 */
package com.evbetia.player.model.script;

import com.evbetia.player.util.IListener;
import com.evbetia.player.util.WeakListenerList;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ValueTree extends ValueNode {

    /**
     * Shared by all the lock helpers; a thread holding only the read lock cannot then take the
     * write lock, so lockWrite must not be called inside a read section.
     */
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Volatile so a value set on one thread is seen by readers on other threads without taking the
     * lock.
     */
    volatile boolean supressErrors = false;

    public static class ValueListenerList extends WeakListenerList<ValueTree, Set<ValueNode>> {

    }

    static public interface IValueListener extends IListener<ValueTree, Set<ValueNode>> {

    }

    ValueListenerList changeListeners = new ValueListenerList();

    public ValueTree() {
        super();

    }

    public boolean commitChanges() {
        return commitChanges(null);
    }

    @Override
    public boolean commitChanges(Set<ValueNode> changes) {
        boolean hasChanges;
        // Holding the listener list's monitor makes concurrent commits run one at a time, so each
        // listener call gets the set from a single commit.
        synchronized (changeListeners) {

            boolean hasListeners = !changeListeners.isEmpty();

            // With no listeners and no caller set, null is passed on and no set is allocated; a
            // set supplied by the caller is filled as is.
            if (hasListeners && changes == null) {
                changes = new HashSet<>();
            }

            hasChanges = super.commitChanges(changes);
            if (hasChanges && hasListeners) {
                changeListeners.update(this, changes);
            }
        }

        return hasChanges;

    }

    public synchronized void addListener(IValueListener listener) {
        changeListeners.addListener(listener);
    }

    public synchronized void removeListener(IValueListener listener) {
        changeListeners.removeListener(listener);
    }

    /**
     * Each lockRead must be matched by one unlockRead on the same thread, or the returned lock can
     * be unlocked directly.
     */
    public ReentrantReadWriteLock.ReadLock lockRead() {
        ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
        rlock.lock();
        return rlock;
    }

    public void unlockRead() {
        ReentrantReadWriteLock.ReadLock rlock = lock.readLock();
        rlock.unlock();
    }

    public ReentrantReadWriteLock.WriteLock lockWrite() {
        ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();
        wlock.lock();
        return wlock;
    }

    public void unlockWrite() {
        ReentrantReadWriteLock.WriteLock wlock = lock.writeLock();
        wlock.unlock();
    }

    @Override
    public boolean hasChildren() {
        lockRead();
        try {
            return super.hasChildren();
        } finally {
            unlockRead();
        }
    }

    /**
     * Acquire read lock before lookup
     */
    @Override
    public ValueNode getChild(String name) {
        lockRead();
        try {
            return super.getChild(name);
        } finally {
            unlockRead();
        }
    }

    /**
     * Acquire read lock before lookup
     */
    @Override
    public boolean hasChild(String name) {
        lockRead();
        try {
            return super.hasChild(name);
        } finally {
            unlockRead();
        }
    }

    /**
     * Acquire read lock before evaluation
     */
    @Override
    public EvalResult eval(String sourceRef, String exprSource, String[] exprPath, int pathIndex, int startIndex) {
        lockRead();
        try {
            return super.eval(sourceRef, exprSource, exprPath, pathIndex, startIndex);
        } finally {
            unlockRead();
        }
    }

    public static ValueTree singleton(String name, Object value) {
        ValueTree tree = new ValueTree();
        ValueNode valueNode = tree.createChild(name);
        valueNode.setValue(value);
        return tree;
    }

    /**
     * Creates singleton map for use in script engine as bindings
     */
    public static Map<String, ValueTree> singletonMap(String name, Object value) {
        // Unlike singleton, the value goes on the tree root itself and the name becomes only the
        // map key; the returned map cannot be modified.
        ValueTree tree = new ValueTree();
        tree.setValue(value);
        return Collections.singletonMap(name, tree);
    }

    public boolean isSupressErrors() {
        return supressErrors;
    }

    public void setSupressErrors(boolean supressErrors) {
        this.supressErrors = supressErrors;
    }

}
