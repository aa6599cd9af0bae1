/*
 * Property store backed by a Properties map that can be preloaded from a string kept by the cache
 * manager. Every write also lands in updatedProperties, sets modified and schedules save on the
 * update manager. save serializes updatedProperties, so only entries written through this store
 * since construction reach the cache; when that serialization is empty, it removes the cache entry
 * instead.
 */
package com.evbetia.player.app.store;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.model.update.UpdateThreadManager;

import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

public class VolatileStore extends PropertyStore {

	ObjectLogger log;
	IAppContext appContext;
	SimpleProperties updatedProperties;
	Properties loadedProperties;
	boolean modified = false;

	String cacheKey;

	private UpdateThreadManager.PriorityTask saveTask = new UpdateThreadManager.PriorityTask(1) {

		@Override
		public void run() {
			VolatileStore.this.save();
		}
	};

	@SuppressWarnings({"unchecked", "rawtypes"})
	public VolatileStore(IAppContext appContext, String cacheKey, boolean load) {
		super((Map) new Properties());
		this.cacheKey = cacheKey;
		this.log = new ObjectLogger(AppContext.logger(), this, cacheKey);
		this.appContext = appContext;
		this.updatedProperties = new SimpleProperties();
		// Same object as preferences, so its isEmpty reflects the current contents, not only what
		// was loaded.
		this.loadedProperties = (Properties) (Object) preferences;
		if(load){
			String propContent = appContext.getCacheManager().getCachedString(cacheKey);
			if(propContent!=null){
		    	try{
		    		loadedProperties.load(new StringReader(propContent));
		    	}catch(Exception e){}
		    }
		}
	}

	public void save() {
		String propContent = null;
		// modified is checked and cleared under the same lock that writers use, and the cache is
		// written outside it; a write that lands after the snapshot sets modified again and
		// schedules another save.
		synchronized (this.updatedProperties) {
			if (!this.modified) {
				return;
			}
			if (!this.updatedProperties.isEmpty() || !super.isEmpty()) {
				propContent = updatedProperties.storeToString(this.log);
			}
			this.modified = false;
		}
		if (propContent != null && !propContent.isEmpty()) {
			appContext.getCacheManager().store(cacheKey, propContent);
		} else {
			// remove config if empty and wasn't empty
			if (!this.loadedProperties.isEmpty()) {
				appContext.getCacheManager().remove(cacheKey);
			}
		}
	}

	public void saveInBackground() {
		try {
			// The single saveTask instance is handed over on every write, with priority 1.
			appContext.getUpdateManager().runUpdate(1, saveTask);
		} catch (Throwable t) {
			AppContext.logger().error(this, "invoke save error", t);
		}
	}

	@Override
	public void put(String key, Object value) {
		synchronized (this.updatedProperties) {
			this.modified = true;
			super.put(key, value);
			if (value != null) {
				this.updatedProperties.put(key, value);
			} else {
				this.updatedProperties.remove(key);
			}
		}
		saveInBackground();
	}

	public void putAll(Map<String, ?> properties) {
		boolean isModified = false;
		synchronized (this.updatedProperties) {
			// Skipped when the argument equals the written set, so repeating the same putAll
			// schedules no save.
			if(!properties.equals(this.updatedProperties)){
				isModified = true;
				this.modified = true;
				for (Map.Entry<String, ?> prop:properties.entrySet()) {
					String key = prop.getKey();
					Object value = prop.getValue();
					super.put(key, value);
					if (value != null) {
						this.updatedProperties.put(key, value);
					} else {
						this.updatedProperties.remove(key);
					}
				}
			}
		}
		if (isModified) {
			saveInBackground();
		}
	}

	public void assign(Map<String, ?> properties) {
		boolean isModified = false;
		synchronized (this.updatedProperties) {
			if(!properties.equals(this.updatedProperties)){
				isModified = true;
				this.modified = true;
				// Only the written set is cleared; keys missing from the argument keep their
				// values in the backing map but are no longer saved.
				this.updatedProperties.clear();
				for (Map.Entry<String, ?> prop:properties.entrySet()) {
					String key = prop.getKey();
					Object value = prop.getValue();
					super.put(key, value);
					if (value != null) {
						this.updatedProperties.put(key, value);
					}
				}
			}
		}
		if (isModified) {
			saveInBackground();
		}
	}

}
