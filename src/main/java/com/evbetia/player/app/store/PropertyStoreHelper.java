/*
 * Maps value classes to typed getter and setter strategies over an IPropertyStore and wraps them
 * in named accessors. Getters are looked up by exact class and throw when none fits. Setters
 * convert an arbitrary object to the target type before the typed put, and unknown classes fall
 * back to the string setter after logging an error. PropertyAccessor compares the new value with
 * the stored one and writes only on change, while BoolPropertyAccessor treats an absent key as
 * false.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.Objects;

import java.util.Collections;

import java.util.HashMap;
import java.util.Map;

public class PropertyStoreHelper {

	public static final IPropertyGetter<String> STRING_GETTER = IPropertyStore::getString;

	public static final IPropertyGetter<Boolean> BOOL_GETTER = IPropertyStore::getBoolean;

	public static final IPropertyGetter<Long> LONG_GETTER = IPropertyStore::getLong;

	public static final IPropertyGetter<Float> FLOAT_GETTER = IPropertyStore::getFloat;

	/**
	 * Returns the raw stored object with no conversion; it is not registered in the class map, so
	 * getGetter never returns it.
	 */
	public static final IPropertyGetter<Object> OBJECT_GETTER = (store, key, defaultValue) -> {
		Object res = store.get(key);
		return res !=  null ? res : defaultValue;
	};


	/**
	 * Keyed by exact class, so a subclass or a primitive class such as int.class finds no entry.
	 */
	private final static Map<Class<?>, IPropertyGetter<?>> getterByClass;

	static {
		Map<Class<?>, IPropertyGetter<?>> getters = new HashMap<>();
		// Integer values need a getter that yields Integer
		IPropertyGetter<Integer> intGetter = IPropertyStore::getInt;
		//noinspection Convert2MethodRef,unchecked,RedundantCast
		getters.put(String.class,     (IPropertyGetter) STRING_GETTER);
		getters.put(Float.class,      (IPropertyGetter) FLOAT_GETTER);
		getters.put(Long.class,       (IPropertyGetter) LONG_GETTER);
		getters.put(Integer.class,    (IPropertyGetter) intGetter);
		getters.put(Boolean.class,    (IPropertyGetter) BOOL_GETTER);
		getterByClass = Collections.unmodifiableMap(getters);
	}

	public static <T> IPropertyGetter<T> getGetter(Class<T> type){
		//noinspection unchecked
        IPropertyGetter<T> getter = (IPropertyGetter<T>) getterByClass.get(type);
		// Unknown types, such as Double.class, throw here, which also makes the PropertyAccessor
		// constructor fail for them.
		if (getter == null){
			throw new RuntimeException("no getter for " + type);
		}
		return getter;
	}

	/**
	 * setObject converts any object to the target type and then delegates to the typed set; a null
	 * value becomes a null string, which putString turns into a removal.
	 */
	public static final IPropertySetter<String> STRING_SETTER = new IPropertySetter<>() {
		@Override
		public void setObject(IPropertyStore store, String key, Object value) {
			set(store, key, value !=  null ? value.toString() : null);
		}
		@Override
		public void set(IPropertyStore store, String key, String value) {
			store.putString(key,value);
		}
	};

	public static final IPropertySetter<Boolean> BOOL_SETTER = new IPropertySetter<>() {
		@Override
		public void setObject(IPropertyStore store, String key, Object value) {
			Boolean bVal;
			if(value instanceof Boolean){
				bVal = (Boolean)value;
			}else if(value !=  null){
				// Non-Boolean values go through their text: "TRUE" gives true, "yes" gives false.
				bVal = Boolean.parseBoolean(value.toString());
			}else{
				bVal = null;
			}
			set(store, key, bVal);
		}
		@Override
		public void set(IPropertyStore store, String key, Boolean value) {
			store.putBoolean(key,value);
		}
	};

	public static final IPropertySetter<Long> LONG_SETTER = new IPropertySetter<>() {
		@Override
		public void setObject(IPropertyStore store, String key, Object value) {
			Long bVal;
			if(value instanceof Long){
				bVal = (Long)value;
			}else if(value !=  null){
				// Numbers are narrowed with longValue, so 2.9 becomes 2; other objects are parsed
				// from their text, and non-numeric text throws NumberFormatException.
				bVal = value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString());
			}else{
				bVal = null;
			}
			set(store, key, bVal);
		}
		@Override
		public void set(IPropertyStore store, String key, Long value) {
			store.putLong(key,value);
		}
	};

	public static final IPropertySetter<Integer> INT_SETTER = new IPropertySetter<>() {
		@Override
		public void setObject(IPropertyStore store, String key, Object value) {
			Integer bVal;
			if(value instanceof Integer){
				bVal = (Integer)value;
			}else if(value !=  null){
				// intValue keeps only the low 32 bits, so a Long 4294967297 becomes 1; other
				// objects are parsed from their text as an int.
				bVal = value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(value.toString());
			}else{
				bVal = null;
			}
			set(store, key, bVal);
		}
		@Override
		public void set(IPropertyStore store, String key, Integer value) {
			store.putInt(key,value);
		}
	};

	public static final IPropertySetter<Float> FLOAT_SETTER = new IPropertySetter<>() {
		@Override
		public void setObject(IPropertyStore store, String key, Object value) {
			Float bVal;
			if(value instanceof Float){
				bVal = (Float)value;
			}else if(value !=  null){
				bVal = value instanceof Number ? ((Number)value).floatValue() : Float.parseFloat(value.toString());
			}else{
				bVal = null;
			}
			set(store, key, bVal);
		}
		@Override
		public void set(IPropertyStore store, String key, Float value) {
			store.putFloat(key,value);
		}
	};

	/**
	 * Filled by the static block further down, after every setter constant has been created.
	 */
	private final static Map<Class<?>, IPropertySetter<?>> setterByClass;

	public static <T> IPropertySetter<T> getSetter(Class<T> type){
		//noinspection unchecked
		IPropertySetter<T> setter = (IPropertySetter<T>) setterByClass.get(type);
		// Unlike getGetter, a missing entry only logs and the string setter is used instead; this
		// also covers a null type, since looking up null here finds nothing.
		if (setter ==  null) {
			AppContext.logger().error(PropertyStoreHelper.class, "no type for " + type);
			setter = (IPropertySetter<T>) STRING_SETTER;
		}
		return setter;
	}

	@SuppressWarnings("unchecked")
    public static<T> void setValue(IPropertyStore store, String key, Object value, Class<T> type){
		IPropertySetter<T> setter = getSetter(type);
		setter.setObject(store, key, value);
	}

	/**
	 * The typical value's class wins over the value's own class: typicalValue 5L with value "7"
	 * picks LONG_SETTER, which stores 7L.
	 */
	public static <T> void setValue(IPropertyStore store, String key, T value, Object typicalValue) {
		Class<T> type;
		if (typicalValue !=  null) {
			//noinspection unchecked
			type = (Class<T>) typicalValue.getClass();
		} else if (value !=  null) {
			//noinspection unchecked
			type = (Class<T>) value.getClass();
		} else {
			// With both null, getSetter receives null, falls back to the string setter, and the
			// key is removed.
			type = null;
		}
		IPropertySetter<T> setter = getSetter(type);
		setter.setObject(store, key, value);
	}

	static {
		// Static initializers run in text order, so this block must stay below the setter
		// constants; placed above them, it would register nulls.
		Map<Class<?>, IPropertySetter<?>> setters = new HashMap<>();
		//noinspection RedundantCast,Convert2MethodRef,unchecked
		setters.put(String.class,  (IPropertySetter)STRING_SETTER);
		setters.put(Float.class,   (IPropertySetter)FLOAT_SETTER);
		setters.put(Long.class,    (IPropertySetter)LONG_SETTER);
		setters.put(Integer.class, (IPropertySetter)INT_SETTER);
		setters.put(Boolean.class, (IPropertySetter)BOOL_SETTER);
		setterByClass = Collections.unmodifiableMap(setters);
	}

    public interface IPropertyGetter<T> {
		T get(IPropertyStore store, String key, T defaultValue);
	}

	public interface IPropertySetter<T> {
		void set(IPropertyStore store, String key, T value);
		@SuppressWarnings("unused")
		void setObject(IPropertyStore store, String key, Object value);
	}

	/**
	 * Binds a property name, default value and logging tag to the getter and setter for one value
	 * class.
	 */
	public static class PropertyAccessor<T> {

		public final String name;

		final public IPropertyGetter<T> getter;
		final public IPropertySetter<T> setter;
		public final T defaultValue;
		public final Object logTag;

		public PropertyAccessor(String name, Class<T> valueClass, T defaultValue, Object logTag) {
			this.name = name;
			this.getter = getGetter(valueClass);
			this.setter = getSetter(valueClass);
			this.defaultValue = defaultValue;
			this.logTag = logTag;
		}

		private void debug(String msg) {
			AppContext.logger().debug(this.logTag, msg);
		}

		/**
		 * Compares against the current value, which is the default when the key is absent: with
		 * default 10 and no stored key, set(10) writes nothing and the key stays absent. Returns
		 * the previous value; null removes the key.
		 */
		public T set(IPropertyStore propertyStore, T value){
			T oldValue = getter.get(propertyStore, name, defaultValue);
			if (!Objects.equal(value, oldValue)) {
				if (value != null) {
					debug("set property " + name + "=" + value);
					setter.set(propertyStore, name, value);
				} else {
					debug("clear property " + name + "=" + value);
					propertyStore.remove(name);
				}
			} else {
				debug("set property " + name + "=" + value + ": already =" + oldValue);
			}
			return oldValue;
		}

		public T get(IPropertyStore propertyStore){
			return getter.get(propertyStore, name, defaultValue);
		}

		/**
		 * Removes the key and returns what was read before, which may be the default.
		 */
		public T clear(IPropertyStore propertyStore) {
			return set(propertyStore, null);
		}

	}

	/**
	 * Stores only true; false is represented by the key's absence, so set(false) removes the key
	 * and a missing key reads as false.
	 */
	public static class BoolPropertyAccessor {

		public final String name;
		public final Object logTag;

		public BoolPropertyAccessor(String name, Object logTag) {
			this.name = name;
			this.logTag = logTag;
		}

		private void debug(String msg) {
			AppContext.logger().debug(this.logTag, msg);
		}

		public boolean set(IPropertyStore propertyStore, boolean value){
			// A stored false reads the same as a missing key, so set(false) on it counts as
			// unchanged and leaves the entry in place.
			boolean oldValue = propertyStore.getBoolean(name, false);
			if (!Objects.equal(value, oldValue)) {
				if (value) {
					debug("set property " + name + "=" + value);
					propertyStore.putBoolean(name, value);
				} else {
					debug("clear property " + name + "=" + value);
					propertyStore.remove(name);
				}
			} else {
				debug("set property " + name + "=" + value + ": already =" + oldValue);
			}
			return oldValue;
		}

		public boolean get(IPropertyStore propertyStore){
			return propertyStore.getBoolean(name, false);
		}

		public boolean clear(IPropertyStore propertyStore) {
			return set(propertyStore, false);
		}

	}

}
