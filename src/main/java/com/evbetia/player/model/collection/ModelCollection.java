/*
 * Base for model elements that own children. Each lifecycle call (init, preload, update
 * activation, terminate, access marking) runs on the collection itself through the superclass,
 * then cascades to every element from the abstract getModelChildren, which subclasses back with
 * their own storage. Load-state queries combine the collection's own state with its children's.
 * Retries of failed child downloads go through a ListDownloadRetry helper. Helper methods let
 * subclasses initialize children added after the collection is initialized, and terminate children
 * they drop.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelCollection<Model extends ModelCollection<Model>>
		extends ModelElement<Model> {

	/**
	 * Overrides the inherited display name when non-null; the constructors without a name leave it
	 * null.
	 */
	protected String displayName = null;

	/**
	 * Read only by terminateModelChildren; terminateModelChild and terminate() do not check it.
	 */
	private boolean terminateChildren = true;

	/**
	 * Holds retry state for failed child downloads; the methods that use it are synchronized on
	 * this collection.
	 */
	IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();

	protected ModelElement<?> parent;

	public ModelCollection() {
	}

	public ModelCollection(final IAppContext appContext) {
		super(appContext);
	}

	public ModelCollection(final ModelElement<?> parent, final String displayName) {
		this.displayName = displayName;
		this.parent = parent;
	}

	public ModelCollection(final String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String getDisplayName() {
		return displayName != null ? displayName : super.getDisplayName();
	}

	/**
	 * Gets value indicating whether the children passed to
	 * {@link #terminateModelChildren(Iterable)} should be terminated
	 * 
	 * @return {@code true} if those children are terminated.
	 *         {@code false} if the children are not terminated.
	 */
	public boolean isTerminateChildren() {
		return terminateChildren;
	}

	/**
	 * Sets value indicating whether the children passed to
	 * {@link #terminateModelChildren(Iterable)} should be terminated
	 * 
	 * @param terminateChildren {@code true} to terminate those children
	 */
	public void setTerminateChildren(final boolean terminateChildren) {
		this.terminateChildren = terminateChildren;
	}

	/**
	 * Does nothing before this collection is initialized, because init(int) will reach the
	 * children later through getModelChildren.
	 */
	public void initModelChildren(final Iterable<ModelElement<?>> children) {
		if (isInitialized())
			for (ModelElement<?> child : children)
				initModelChild(child);
	}

	public void initModelChild(final ModelElement<?> child) {
		// A late child is initialized with the collection's own order, and children that are
		// already initialized are skipped.
		if (isInitialized() && !child.isInitialized())
			child.init(getOrder());
	}

	/**
	 * Null entries are skipped, and nothing is terminated while terminateChildren is false.
	 */
	public void terminateModelChildren(final Iterable<ModelElement<?>> children) {
		if (isTerminateChildren()) {
			for (ModelElement<?> child : children)
				if (child != null)
					child.terminate();
		}
	}

	/**
	 * Terminates regardless of the terminateChildren flag; null is accepted, e.g. when
	 * ModelMap.putModel displaced no earlier entry.
	 */
	public void terminateModelChild(final ModelElement<?> child) {
		if (child != null)
			child.terminate();
	}

	@Override
	public void init(int order) {
		// A repeated init call returns here, so the children are not initialized twice.
		if (isInitialized())
			return;
		super.init(order);
		for (ModelElement<?> child : this.getModelChildren()) {
			// One failing child does not stop the rest: the failure is logged and stored on that
			// child as error text.
			try {
				child.init(order);
			} catch (Exception ex) {
				logError("failed to initialize child model", ex);
				String message = ex.getMessage();
				// Falls back to the exception's toString when the message is null, empty or the
				// literal "null", e.g. giving "Error: java.lang.NullPointerException".
				if (message == null || message.isEmpty() || "null".equals(message))
					message = ex + "";
				child.setErrorText("Error: " + message);
			}
		}
	}

	@Override
	public void preload(int order) {
		super.preload(order);
		for (ModelElement<?> child : this.getModelChildren())
			child.preload(order);
	}

	@Override
	public void runUpdate() {
		super.runUpdate();
		for (ModelElement<?> child : this.getModelChildren())
			child.runUpdate();
	}

	@Override
	public void activateUpdate() {
		// Returns early when already active, so the cascade runs only on a real state change.
		if (isUpdateActive())
			return;
		super.activateUpdate();
		for (ModelElement<?> child : this.getModelChildren())
			child.activateUpdate();
	}

	@Override
	public void activateUpdateIfExpired() {
		if (isUpdateActive())
			return;
		// Marks this collection active through the superclass's plain activateUpdate, while each
		// child applies its own expiry check.
		super.activateUpdate();
		for (ModelElement<?> child : this.getModelChildren())
			child.activateUpdateIfExpired();
	}

	@Override
	public void deactivateUpdate() {
		// Returns early when already inactive, so the cascade runs only on a real state change.
		if (!isUpdateActive())
			return;
		super.deactivateUpdate();
		for (ModelElement<?> child : this.getModelChildren())
			child.deactivateUpdate();
	}

	@Override
	public void terminate() {
		super.terminate();
		for (ModelElement<?> child : this.getModelChildren())
			child.terminate();
	}

	@Override
	public synchronized void resetFailedDownloads() {
		chidlrenRetry.resetFailedDownloads(getModelChildren());
	}

	@Override
	public synchronized boolean retryFailedDownloads() {
		if (chidlrenRetry.retryFailedDownloads(getModelChildren())) {
			// A started retry clears the cached children-finished flag, so
			// isLoadingElementsFinished scans the children again.
			isLoadingChildrenFinished = false;
			return true;
		}
		return false;
	}

	@Override
	public boolean isCompletelyLoaded() {
		return super.isCompletelyLoaded() && chidlrenRetry.isLoadChildrenComplete(getModelChildren());
	}

	@Override
	public boolean isLoadingElementsFinished() {
		// An error counts as finished. Otherwise the collection must have loaded itself, and then
		// every child must report finished.
		if (hasError()) {
			return true;
		}
		if (!isLoadComplete()) {
			return false;
		}
		// A true result is cached and later calls skip the scan until retryFailedDownloads resets
		// it. A false result is not cached, so the next call scans again.
		if (!isLoadingChildrenFinished) {
			boolean complete = true;
			for (ModelElement<?> child : this.getModelChildren()) {
				if (!child.isLoadingElementsFinished()) {
					complete = false;
					break;
				}
			}
			isLoadingChildrenFinished = complete;
		}
		return isLoadingChildrenFinished;
	}

	@Override
	public void getLoadingElements(List<ModelLoadInfo> loadingList) {
		super.getLoadingElements(loadingList);
		for (ModelElement<?> child : this.getModelChildren())
			child.getLoadingElements(loadingList);
	}

	@Override
	public void markAccessed() {
		super.markAccessed();
		for (ModelElement<?> child : this.getModelChildren())
			child.markAccessed();
	}

	/**
	 * Builds a new list of each child's clone() in iteration order, leaving the collection
	 * unchanged.
	 */
	public List<ModelElement<?>> cloneChildren() {
		Iterable<? extends ModelElement<?>> children = getModelChildren();
		List<ModelElement<?>> copyChildren = new ArrayList<>();
		for (ModelElement<?> child : children) {
			copyChildren.add((ModelElement<?>) child.clone());
		}
		return copyChildren;
	}

	/**
	 * Source of children for every cascading method in this class.
	 */
	public abstract Iterable<? extends ModelElement<?>> getModelChildren();

	@Override
	public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
		// Only the children add to the snapshot; super is not called here.
		Iterable<? extends ModelElement<?>> getModelChildren = getModelChildren();
		for (ModelElement<?> child : getModelChildren) {
			child.getDownloadStatus(downloadStatusSnapshot);
		}
	}
}
