/*
 * Keeps children in a copy-on-write list, so the cascading loops of ModelCollection iterate a
 * snapshot while other threads add or remove children. Adding initializes the new children if the
 * list is already initialized, and removing can terminate them.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.model.base.ModelElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModelList<Model extends ModelList<Model>> extends ModelCollection<Model> {

	/**
	 * Returned as is by getModelChildren; addAll does not check for duplicates.
	 */
	protected final List<ModelElement<?>> modelChildren = new CopyOnWriteArrayList<>();

	public ModelList() {
	}

	public ModelList(final IAppContext appContext) {
		super(appContext);
	}

	public ModelList(final ModelElement<?> parent, final String displayName) {
		super(parent, displayName);
	}

	public ModelList(final String displayName) {
		super(displayName);
	}

	@Override
	public Collection<ModelElement<?>> getModelChildren() {
		return modelChildren;
	}

	public void addModels(final Collection<ModelElement<?>> children) {
		this.modelChildren.addAll(children);
		initModelChildren(children);
	}

	public void addModels(final ModelElement<?>... children) {
		addModels(Arrays.asList(children));
	}

	public void removeModels(final boolean terminate, final Collection<ModelElement<?>> children) {
		// removeAll drops every occurrence of each given child. Termination still goes through
		// terminateModelChildren, so it is skipped when isTerminateChildren() is false, and given
		// children that were not in the list are terminated too.
		this.modelChildren.removeAll(children);
		if (terminate)
			terminateModelChildren(children);
	}

	public void removeModels(final boolean terminate, final ModelElement<?>... children) {
		removeModels(terminate, Arrays.asList(children));
	}

	public void removeModels(final ModelElement<?>... children) {
		// This shorter form always asks for termination.
		removeModels(true, Arrays.asList(children));
	}

}
