/*
 * Binds a property accessor to a function that picks its store from an IAppContext, so callers
 * pass only the context to get, set or clear a value. The store is resolved again on every call,
 * so the same property follows whichever store the given context returns at that moment. Return
 * values come straight from the accessor.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;
import com.evbetia.player.util.function.Function;

public class AppPropertyStoreHelper {
    /**
     * Boolean form, so get returns a primitive; the accessor, not this wrapper, decides what an
     * unset value reads as.
     */
    public static class AppBoolProperty {
        final PropertyStoreHelper.BoolPropertyAccessor property;
        final Function<IAppContext, IPropertyStore> getStore;
        public AppBoolProperty(Function<IAppContext, IPropertyStore> getStore, String name, Object logTag) {
            this(getStore, new PropertyStoreHelper.BoolPropertyAccessor(name, logTag));
        }

        public AppBoolProperty(Function<IAppContext, IPropertyStore> getStore, PropertyStoreHelper.BoolPropertyAccessor property) {
            this.property = property;
            this.getStore = getStore;
        }

        public boolean set(IAppContext appContext, boolean value) {
            return property.set(getStore.apply(appContext), value);
        }

        public boolean get(IAppContext appContext) {
            return property.get(getStore.apply(appContext));
        }

        public boolean clear(IAppContext appContext) {
            return property.clear(getStore.apply(appContext));
        }
    }

    /**
     * Typed form; the name, value class, default and log tag are handed to the accessor, which
     * does the reading, writing and type handling.
     */
    public static class AppProperty<T> {
        final PropertyStoreHelper.PropertyAccessor<T> property;
        final Function<IAppContext, IPropertyStore> getStore;

        public AppProperty(Function<IAppContext, IPropertyStore> getStore, String name, Class<T> valueClass, T defaultValue, Object logTag) {
            this(getStore, new PropertyStoreHelper.PropertyAccessor<>(name, valueClass, defaultValue, logTag));
        }

        public AppProperty(Function<IAppContext, IPropertyStore> getStore, PropertyStoreHelper.PropertyAccessor<T> property) {
            this.property = property;
            this.getStore = getStore;
        }

        public T set(IAppContext appContext, T value) {
            return property.set(getStore.apply(appContext), value);
        }

        public T get(IAppContext appContext) {
            return property.get(getStore.apply(appContext));
        }

        public T clear(IAppContext appContext) {
            return property.clear(getStore.apply(appContext));
        }

    }
}
