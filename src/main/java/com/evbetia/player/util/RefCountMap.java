/*
 * Shares one value per key among callers and tracks how many hold it. reference() takes the refs
 * lock, builds the value with the caller's factory on first use, stores it in the concurrent
 * entries map for unlocked reads and in refs with a counter, and raises the count. release()
 * lowers the count; at zero it drops the key from both maps and calls onRemove. getReference wraps
 * a reference in an AutoCloseable handle that releases it on close. Every change to either map
 * happens inside synchronized(refs), so both maps stay in step.
 */
package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.function.SupplierEx;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RefCountMap<K, V>
{
	//-------------------------------------------------------------------------
	/**
	 * Referenced value
	 */
	public static class RefCount<T>
	{
		/* Referenced value */
		public T value;
		/* Reference count */
		public int count;
		
		/**
		 * The count starts at zero, and reference() increments it right after construction, so a
		 * freshly registered value holds 1.
		 */
		public RefCount(final T value)
		{
			this.value = value;
		}
		
		/**
		 * Increment reference counter, return result value
		 */
		public int increment()
		{
			return ++count;
		}
		
		/**
		 * Decrement reference counter, return result value
		 */
		public int decrement()
		{
			// At zero the count is left unchanged and the call logs, then returns 0, the same
			// result as a real drop to zero.
			if (count > 0) {
				return --count;
			} else {
				AppContext.logger().wtf(this, "can't decrement 0");
			}
			
			return 0;
		}
	}
	
	//-------------------------------------------------------------------------
	/** Stored entries map */
	private final Map<K, V> entries = new ConcurrentHashMap<>();
	
	/** Reference counter map */
	private final Map<K, RefCount<V>> refs = new HashMap<>();
	
	//-------------------------------------------------------------------------
	public Collection<V> values()
	{
		// The returned views are read-only but live, so they show later additions and removals;
		// reads like this one skip the refs lock.
		return Collections.unmodifiableCollection(entries.values());
	}
	
	//-------------------------------------------------------------------------
	public Set<K> keys()
	{
		return Collections.unmodifiableSet(entries.keySet());
	}
	
	//-------------------------------------------------------------------------
	public Collection<Map.Entry<K, V>> entrySet()
	{
		return Collections.unmodifiableCollection(entries.entrySet());
	}
	
	//-------------------------------------------------------------------------
	public boolean containsKey(final K key)
	{
		return entries.containsKey(key);
	}
	
	//-------------------------------------------------------------------------
	public V get(final K key)
	{
		return entries.get(key);
	}
	
	//-------------------------------------------------------------------------
	public void clear()
	{
		// Both maps are emptied without calling onRemove; a later release of a value taken before
		// the clear finds no counter and throws.
		synchronized (refs) {
			refs.clear();
			entries.clear();
		}
	}
	
	//-------------------------------------------------------------------------
	public int size()
	{
		return entries.size();
	}
	
	//-------------------------------------------------------------------------
	public boolean isEmpty()
	{
		return entries.isEmpty();
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Returns the value stored under the key and increments its reference count.
	 * 
	 * If no value is stored yet, the factory creates it; a null result from
	 * the factory is returned without registering anything.
	 */
	@SuppressWarnings("unchecked")
	public <R extends V, E extends Throwable> R reference(final K key,
														  final SupplierEx<R, E> defaultFactory) throws E
	{
		// The factory runs while the lock is held, so callers for other keys wait until it
		// returns; if it throws, nothing is registered.
		synchronized (refs) {
			R val;
			RefCount<V> refCount = refs.get(key);
			
			if (refCount != null) {
				// Use existing instance
				val = (R) refCount.value;
			} else {
				// Create new instance
				val = defaultFactory.get();
				
				if (val == null) {
					return null;
				}
				
				// onCreate runs before the value enters either map, so an exception from it leaves
				// the map unchanged.
				onCreate(val);
				
				// Register in collection
				entries.put(key, val);
				
				// Create reference counter
				refCount = new RefCount<>(val);
				
				// Register reference info
				refs.put(key, refCount);
			}
			
			// A new value ends at 1; a second reference for the same key raises it to 2.
			refCount.increment();
			
			return val;
		}
	}
	
	//---------------------------------------------------------------------
	@SuppressWarnings("unchecked")
	public <R extends V> R release(final K key, final R value)
	{
		synchronized (refs) {
			if (value != null) {
				// Find reference counter
				final RefCount<V> refCount = refs.get(key);
				
				// value must be the very instance reference() returned for key, because the check
				// below compares identity, not equals.
				if (refCount == null) {
					throw new IllegalArgumentException("value not found for key " + key);
					
				} else if (refCount.value != value) {
					throw new IllegalArgumentException("value mismatch for key " + key);
				}
				
				final R val = (R) refCount.value;
				
				// Example: with count 2, one release leaves 1 and keeps the entry; the next drops
				// it to 0, removes the key from both maps and calls onRemove, still under the
				// lock.
				if (refCount.decrement() == 0) {
					refs.remove(key);
					entries.remove(key);
					
					onRemove(val);
				}
				
				return val;
			}
			
			// A null value is accepted only while the key is unregistered, which matches a handle
			// built from a factory that returned null.
			if (refs.containsKey(key)) {
				throw new IllegalArgumentException("incorrect null value");
			}
			
			return null;
		}
	}
	
	//-------------------------------------------------------------------------
	public <R extends V, E extends Throwable> RefCountReference<K, R> getReference(
							final K key, final SupplierEx<R, E> defaultFactory) throws E
	{
		// The handle is built after the count is raised, so the caller owns one reference and must
		// close the handle once.
		return new RefCountReference<>(this, key, this.<R, E>reference(key, defaultFactory));
	}
	//-------------------------------------------------------------------------
	/** Callback */
	public void onRemove(final V val) {}
	/**
	 * Subclasses can override both hooks; they run while the refs lock is held, so slow work in
	 * them delays every other reference, release and clear call.
	 */
	public void onCreate(final V val) {}
	
	//-------------------------------------------------------------------------
	@Override
	public boolean equals(final Object o)
	{
		// Equality looks only at the stored key-value pairs; reference counts are ignored.
		if (o instanceof RefCountMap<?, ?>) {
			return entries.equals(((RefCountMap<?, ?>) o).entries);
		}
		
		return false;
	}
	
	//-------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return entries.toString();
	}
	
	//-------------------------------------------------------------------------
	public static class RefCountReference<K, V> implements Reference<V>, AutoCloseable
	{
		public K key;
		public RefCountMap<K, ? super V> map;
		public V value;
		
		private RefCountReference(final RefCountMap<K, ? super V> map, final K key, final V value)
		{
			this.key = key;
			this.map = map;
			this.value = value;
		}
		
		@Override
		public void close()
		{
			// Nulling map after the first close makes later calls do nothing, so the reference is
			// released at most once.
			if (map == null) {
				return;
			}
			
			map.release(key, value);
			
			this.value = null;
			this.map = null;
		}
		
		public K getKey()
		{
			return key;
		}
		
		@Override
		public V getValue()
		{
			return value;
		}
	}
}
