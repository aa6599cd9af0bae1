/*
 * Hands out named read/write locks, creating one per name on demand and dropping it from the map
 * once no caller holds or waits on it. lock raises a reference count under the map's monitor and
 * only then blocks on the lock, and unlock reverses both steps. Each lock call must therefore be
 * paired with an unlock for the same name and mode from the same thread.
 */
package com.evbetia.player.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockPool {
    /**
     * Static, so every LockPool instance shares the same named locks. All access goes through
     * synchronized (lockMap).
     */
    public static Map<String, RefLock> lockMap = new HashMap<>();
    
    public void lockRead(String lockName) {
        lock(lockName, true);
    }
    
    public void lockWrite(String lockName) {
        lock(lockName, false);
    }
    
    public void unlockRead(String lockName) {
        unlock(lockName, true);
    }
    
    public void unlockWrite(String lockName) {
        unlock(lockName, false);
    }
    
    /**
     * The count is raised before blocking so that a waiting thread keeps the entry alive. Blocking
     * happens outside the map monitor, so a waiter does not stop other names from being locked or
     * unlocked.
     */
    public void lock(String lockName, boolean read) {
        RefLock rl;
        
        synchronized (lockMap) {
            rl = lockMap.get(lockName);
            
            if (rl == null) {
                rl = new RefLock();
                lockMap.put(lockName, rl);
            }
            
            ++rl.refCount;
        }
        
        if (read) {
            rl.readLock().lock();
        } else {
            rl.writeLock().lock();
        }
    }
    
    /**
     * The name must have been locked earlier, since a missing entry leaves rl null. When the count
     * reaches zero the entry is removed, and the next lock call for that name creates a fresh
     * RefLock.
     */
    public final void unlock(String lockName, boolean read) {
        synchronized (lockMap) {
            RefLock rl = lockMap.get(lockName);
            
            --rl.refCount;

            if (rl.refCount <= 0) {
                lockMap.remove(lockName);
            }
            
            if (read) {
                rl.readLock().unlock();
            } else {
                rl.writeLock().unlock();
            }
        }
    }
    
    /**
     * Counts the callers that hold or wait on this lock. The private constructor leaves creation
     * to LockPool.
     */
    public static class RefLock extends ReentrantReadWriteLock {
        public static final long serialVersionUID = 1L;
        
        public int refCount = 0;

        private RefLock() {}
    }
}
