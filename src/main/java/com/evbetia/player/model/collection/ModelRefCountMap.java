/*
 * Adapts a RefCountMap as a model collection: values it creates are initialized through
 * initModelChild, and values it removes are terminated, so entries follow the owning collection's
 * lifecycle.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.RefCountMap;

public class ModelRefCountMap<K, T extends ModelElement<?>> extends ModelCollection<ModelRefCountMap<K, T>> {

	private final RefCountMap<K, T> modelChildren = new RefCountMap<K, T>() {
		@Override
		public void onCreate(final T val) {
			initModelChild(val);
		}

		@Override
		public void onRemove(final T val) {
			terminateModelChild(val);
		}
	};

	@Override
	public Iterable<? extends ModelElement<?>> getModelChildren() {
		return modelChildren.values();
	}

	public RefCountMap<K, T> refMap() {
		return modelChildren;
	}
}
