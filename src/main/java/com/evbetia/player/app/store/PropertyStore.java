/*
 * Typed key-value store over a caller-supplied map. Getters accept either the stored type or its
 * text form and convert it. A parsed value is written back, so later reads skip parsing, and empty
 * strings or absent keys give the default. Writers store values directly, and null means removal;
 * string sets are kept as one comma-joined string, with parsed sets cached per key.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.util.Pair;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PropertyStore implements IPropertyStore {

	final public static String SET_SEPARATOR = ",";

	/**
	 * Per-key parse cache; an entry is reused only while its first element equals the current raw
	 * string, otherwise the string is parsed again.
	 */
	Map<String, Pair<String, Set<String>>> parsedSets = new HashMap<String, Pair<String, Set<String>>>();

	protected Map<String, Object> preferences;

	public PropertyStore(Map<String, Object> properties) {
		preferences = properties;
	}

	@Override
	public String getString(String key, String defValue) {
		Object result = preferences.get(key);
		// Non-string values are rendered with toString, so a stored Long 5 reads as "5".
		return result != null ? result.toString() : defValue;	
	}

	@Override
	public String getString(String key) {
		return getString(key, null);
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defValues) {
		synchronized(parsedSets) {
			String valuesStr = getString(key, null);
			// Missing or empty text returns defValues without touching the cache.
			if(!StringUtils.isEmpty(valuesStr)){
				Pair<String, Set<String>> parsedValue = parsedSets.get(key);
				if(parsedValue != null && valuesStr.equals(parsedValue.first)){
					return parsedValue.second;
				}else{
					// split drops trailing empty pieces, so "a,b," gives [a, b]. Inner empty
					// pieces, as in "a,,b", are skipped below, and the linked set keeps first-seen
					// order while dropping repeats: "b,a,b" becomes [b, a].
					String[] valuesArr = valuesStr.split(SET_SEPARATOR);
					Set<String> result;
					// A string of only separators, such as ",", splits to zero pieces and falls
					// back to defValues.
					if(valuesArr != null && valuesArr.length > 0){
						result = new LinkedHashSet<String>(valuesArr.length);
						for(String value : valuesArr){
							if(!StringUtils.isEmpty(value)){
								result.add(value);
							}
						}
					}else{
						result = defValues;
					}
					parsedValue = Pair.create(key, result);
					parsedSets.put(key, parsedValue );
					return result;
				}
			}
		}
		return defValues;
	}

	@Override
	public void putStringSet(String key, Set<String> values) {
		// Each value is followed by the separator, so {a, b} is stored as "a,b,"; a null or empty
		// set removes the key.
		if(values != null && !values.isEmpty()){
			StringBuilder persistedValue = new StringBuilder();
			for(String value : values){
				persistedValue.append(value);
				persistedValue.append(SET_SEPARATOR);
			}
			// Holding the parse lock keeps this write from interleaving with a parse in
			// getStringSet.
			synchronized(parsedSets) {
				putString(key, persistedValue.toString());
			}
		}else{
			synchronized(parsedSets) {
				remove(key);
			}
		}
	}

	@Override
	public Boolean getBoolean(String key, Boolean defaultValue){
		Object value = preferences.get(key);
		// parseBoolean yields true only for "true" in any letter case; every other non-empty
		// string becomes false and is written back as such.
		if(value instanceof Boolean){
			return (Boolean) value;
		}else if(value instanceof String){
			if(((String) value).isEmpty()){
				return defaultValue;
			}
			try{
				Boolean boolValue = Boolean.parseBoolean((String) value);
				preferences.put(key, boolValue);
				return boolValue;
			} catch (RuntimeException ex) {
				throw new RuntimeException("expected boolean value for property '" + key + "'", ex);
			}
		}else{
			return defaultValue;
		}
	}

	@Override
	public Long getLong(String key, Long defaultValue){
		Object value = preferences.get(key);
		// Any Number is narrowed with longValue, so a stored Float 2.7 reads as 2.
		if(value instanceof Number){
			return ((Number) value).longValue();
		}else if(value instanceof String){
			if(((String) value).isEmpty()){
				return defaultValue;
			}
			try{
				Long longValue = Long.parseLong((String) value);
				preferences.put(key, longValue);
				return longValue;
			} catch (RuntimeException ex) {
				throw new RuntimeException("expected long value for property '" + key + "'", ex);
			}
		}else{
			return defaultValue;
		}
	}

	@Override
	public Integer getInt(String key, Integer defValue){
		Object value = preferences.get(key);
		if(value instanceof Integer){
			return ((Integer) value);
		}else if(value instanceof Number){
			// Wider numbers must fit in int; a Long 3000000000 throws instead of wrapping.
			long nvalue = ((Number) value).longValue();
			if(nvalue > Integer.MAX_VALUE || nvalue < Integer.MIN_VALUE){
				throw new RuntimeException("int value out of limits for property '" + key + "'");
			}
			return (int) nvalue;
		}else if(value instanceof String){
			if(((String) value).isEmpty()){
				return defValue;
			}
			try{
				Long longValue = Long.parseLong((String) value);
				// This throw is caught by the handler below and rewrapped as an expected-int error
				// with this one as its cause.
				if(longValue > Integer.MAX_VALUE || longValue < Integer.MIN_VALUE){
					throw new RuntimeException("int value out of limits for property '" + key + "'");
				}
				Integer intValue = longValue.intValue();
				preferences.put(key, intValue);
				return intValue;
			} catch (RuntimeException ex) {
				throw new RuntimeException("expected int value for property '" + key + "'", ex);
			}
		}else{
			return defValue;
		}
	}

	@Override
	public Float getFloat(String key, Float defaultValue){
		Object value = preferences.get(key);
		if(value instanceof Float){
			return ((Float) value);
		}else if(value instanceof Long){
			long lval = (Long) value;
			float fval = ((Long) value);
			if(Float.isNaN(fval) || (long) fval != lval){
				throw new RuntimeException("float value out of limits for property '" + key + "'");
			}
			return fval;
		}else if(value instanceof Integer){
			return Float.valueOf((Integer) value);
		}else if(value instanceof String){
			if(((String) value).isEmpty()){
				return defaultValue;
			}
			try{
				Float val = Float.parseFloat((String) value);
				// "NaN" and "Infinity" parse successfully, so they are rejected here and reported
				// through the outer handler.
				if(val.isNaN() || val.isInfinite()){
					throw new NumberFormatException("float value out of limits");
				}
				preferences.put(key, val);
				return val;
			} catch (RuntimeException ex) {
				throw new RuntimeException("expected float value for property '" + key + "'", ex);
			}
		}else{
			return defaultValue;
		}
	}

	@Override
	public boolean contains(String key) {
		return preferences.containsKey(key);
	}

	@Override
	public void putString(String key, String value) {
		if (value != null){
			put(key,  value);
		}
		else{
			  remove(key);
		}
	}

	@Override
	public void putLong(String key, long value) {
		put(key,  value);
	}

	@Override
	public void putInt(String key, int value) {
		put(key,  value);
	}

	@Override
	public void putFloat(String key, float value) {
		put(key,  value);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		put(key,  value);
	}

	/**
	 * Every typed put ends here; a null value removes the key.
	 */
	public void put(String key, Object value) {
		if (value != null){
			preferences.put(key,  value);
		}
		else{
			preferences.remove(key);
		}
	}

	@Override
	public Object get(String key) {
		return preferences.get(key);
	}

	@Override
	public void remove(String key){
		preferences.remove(key);
	}

	@Override
	public Map<String, ?> getAll() {
		// Returns a shallow copy, so callers can change the returned map without affecting the
		// store.
		return new HashMap<String, Object>(preferences);
	}

	public boolean isEmpty() {
		return preferences.isEmpty();
	}

	
}
