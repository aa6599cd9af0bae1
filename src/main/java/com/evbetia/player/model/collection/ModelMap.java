/*
 * Keys children in a ConcurrentHashMap, initializing a child when it is stored and terminating it
 * when it is replaced or removed. A key can also hold a ModelRefCountMap section that is created
 * on first use. referenceModel and getReference hand out reference-counted entries from that
 * section, with a supplier that builds an entry when it is needed.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.RefCountMap;
import com.evbetia.player.util.function.SupplierEx;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Collection;

public class ModelMap<K> extends ModelCollection<ModelMap<K>> {

    protected final ConcurrentHashMap<K, ModelElement<?>> modelChildren = new ConcurrentHashMap<>();

    public ModelMap() {
    }

    public ModelMap(final IAppContext appContext) {
        super(appContext);
    }

    public ModelMap(final ModelElement<?> parent, final String displayName) {
        super(parent, displayName);
    }

    public ModelMap(final String displayName) {
        super(displayName);
    }

    @Override
    public Collection<ModelElement<?>> getModelChildren() {
        // A live values view of the map; iteration reflects concurrent changes without throwing.
        return modelChildren.values();
    }

    public boolean containsModelKey(final K key) {
        return modelChildren.containsKey(key);
    }

    public ModelElement<?> getModel(final K key) {
        return modelChildren.get(key);
    }

    public ModelElement<?> putModel(final K key, final ModelElement<?> child) {
        ModelElement<?> old = modelChildren.put(key, child);
        // Storing the same instance again does nothing more. Otherwise the new child is
        // initialized if the map is, and the displaced one (null for a new key) is terminated
        // regardless of terminateChildren.
        if (old != child) {
            initModelChild(child);
            terminateModelChild(old);
        }
        return old;
    }

    public <T extends ModelElement<?>> T putModelIfAbsent(final K key, final T child) {
        // Reading back after putIfAbsent returns whichever child holds the key, which may not be
        // the argument. A losing argument is neither stored nor initialized.
        modelChildren.putIfAbsent(key, child);
        T val = (T) modelChildren.get(key);
        initModelChild(val);
        return val;
    }

    public <T extends ModelElement<?>> T removeModel(final K key) {
        // A missing key yields null, and then nothing is terminated.
        T model = (T) modelChildren.remove(key);
        terminateModelChild(model);
        return model;
    }

    private <RK, RT extends ModelElement<?>> ModelRefCountMap<RK, RT> getReferenceMap(final K key) {
        // The cast is unchecked, so wrong generic arguments for a section are not caught at this
        // point.
        ModelRefCountMap<RK, RT> section = (ModelRefCountMap<RK, RT>) getModel(key);
        if (section == null)
            section = putModelIfAbsent(key, new ModelRefCountMap<>());
        return section;
    }

    public <RK, RT extends ModelElement<?>, E extends Throwable> RT referenceModel(
            final K sectionKey, final RK entryKey, final SupplierEx<RT, E> defaultFactory) throws E {
        // Delegates to the section's RefCountMap; an exception of type E thrown by the factory
        // passes through to the caller.
        return this
                .<RK, RT>getReferenceMap(sectionKey)
                .refMap()
                .reference(
                        entryKey,
                        defaultFactory);
    }

    public <RK, RT extends ModelElement<?>, E extends Throwable> RefCountMap.RefCountReference<RK, RT> getReference(
            final K sectionKey, final RK entryKey, final SupplierEx<RT, E> defaultFactory)
            throws E {
        ModelRefCountMap<RK, RT> section = getReferenceMap(sectionKey);
        return section.refMap().getReference(
                entryKey,
                defaultFactory);
    }
}
