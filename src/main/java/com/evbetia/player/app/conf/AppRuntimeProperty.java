/*
 * Holds a fast-restart flag in the property store given at construction. Callers set it, test it,
 * and clear it.
 */
package com.evbetia.player.app.conf;

import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.PropertyStoreHelper;

public class AppRuntimeProperty {

    /**
     * A single static accessor shared by every instance, so all instances read and write the same
     * key in whatever store each was given.
     */
    private static final PropertyStoreHelper.BoolPropertyAccessor PREF_FAST_RESTART =
            new PropertyStoreHelper.BoolPropertyAccessor("novi.app.fastrestart",
                    AppRuntimeProperty.class);

    final IPropertyStore propertyStore;

    public AppRuntimeProperty(IPropertyStore propertyStore) {
        this.propertyStore = propertyStore;
    }

    public void setFastRestart() {
        PREF_FAST_RESTART.set(propertyStore, true);
    }

    /**
     * Returns the accessor's result for the clear.
     */
    public boolean clearFastRestart() {
        return PREF_FAST_RESTART.clear(propertyStore);
    }

    public boolean isFastRestart() {
        return PREF_FAST_RESTART.get(propertyStore);
    }

    public IPropertyStore getPropertyStore() {
        return propertyStore;
    }
}
