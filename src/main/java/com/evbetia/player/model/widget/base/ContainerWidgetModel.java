/*
 * Base for widgets that own child widgets plus an optional models element, passing each lifecycle
 * and status call on to itself, its children and the models. Most calls run the inherited step
 * first, then the children in list order, then the models; init differs by running models before
 * children, and only while not yet initialised. Children live in a volatile CopyOnWriteArrayList,
 * so the loops here iterate a snapshot while setChildren edits the list or initChildren replaces
 * it. Load completion of the children is tracked through chidlrenRetry and a cached finished flag
 * that a successful retry clears.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;
import com.evbetia.player.model.widget.RootWidgetModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ContainerWidgetModel<Model extends ContainerWidgetModel<Model>> extends WidgetModel<Model> {
    @Expose
    private volatile CopyOnWriteArrayList<WidgetModel<?>> children;

    private volatile ModelElement<?> models;
    /**
     * Tracks download retries for the children; each reset, retry and completion check passes it
     * the current children list.
     */
    IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();

    public ContainerWidgetModel() {
        this.children = new CopyOnWriteArrayList<>();
    }

    public void setModels(ModelElement<?> models) {
        this.models = models;
    }

    public ModelElement<?> getModels() {
        return this.models;
    }

    /**
     * Callback for traverseChildren; it receives one direct child at a time together with the
     * shared parameter.
     */
    public interface IChildrenVisitor<ParamType> {
        void visit(WidgetModel<?> child, ParamType param);
    }

    /**
     * Returns the live list, so changes made through it alter this container's children.
     */
    public List<WidgetModel<?>> getChildren() {
        return this.children;
    }

    /**
     * Edits the existing list in place: null clears it, otherwise it is cleared and refilled. Each
     * step is its own copy-on-write, and loops already running keep iterating their older
     * snapshot.
     */
    public void setChildren(List<WidgetModel<?>> newList) {

        if(newList != null) {
            List<WidgetModel<?>> childrenNew = children;
            childrenNew.clear();
            childrenNew.addAll(newList);
        }
        else
            this.children.clear();

    }

    /**
     * Swaps in a new list copied from the argument, treating null as empty, instead of editing the
     * current one; clone relies on this so that copies get their own list.
     */
    public void initChildren(List<WidgetModel<?>> newList) {

        if(newList == null)
            newList = Collections.emptyList();

        this.children = new CopyOnWriteArrayList<>(newList);
    }


    /**
     * Visits direct children only; grandchildren are reached only if the visitor recurses on its
     * own.
     */
    public <ParamType> void traverseChildren(IChildrenVisitor<ParamType> visitor, ParamType visitorParam) {
        for (WidgetModel<?> child: getChildren()) {
            visitor.visit(child, visitorParam);
        }
    }

    @Override
    public void init(int order) {
        if( !isInitialized() ) {
            super.init(order);
            ModelElement<?> models = getModels();
            if( models != null ) {
                models.init(order);
            }

            // Root and parent are assigned before each child's init. A failing child is logged and
            // given error text, and the loop carries on with the rest.
            for(WidgetModel<?> child: getChildren()) {
                try {
                    child.setRoot(getRoot());
                    child.setParent(this);
                    child.init(order);
                } catch(Exception ee) {
                    this.logError("failed to initialize child widget", ee);

                    String message = ee.getMessage();
                    // Falls back to the exception's toString when the message is missing, empty or
                    // the text null, e.g. a NullPointerException without a message yields Error:
                    // java.lang.NullPointerException.
                    if( message == null || message.isEmpty() || "null".equals(message))
                        message = "" + ee;

                    child.setErrorText("Error: " + message);
                }
            }
        }

    }

    @Override
    public void preload(int order) {
        super.preload(order);

        // Children are linked to the root and to this parent here as well, independently of init.
        for(WidgetModel<?> child: getChildren()) {
            child.setRoot(getRoot());
            child.setParent(this);
            child.preload(order);
        }

        ModelElement<?> models = getModels();
        if( models != null ) {
            models.preload(order);
        }
    }

    @Override
    public void setup(RootWidgetModel rootWidgetModel, ContainerWidgetModel<?> container) {
        super.setup(rootWidgetModel, container);

        for(WidgetModel<?> child: getChildren()) {
            // Children receive this container, not the one passed in, as their container.
            child.setup(rootWidgetModel, this);
        }

    }

    @Override
    public void runUpdate() {
        super.runUpdate();

        for(WidgetModel<?> child: getChildren()) {
            child.runUpdate();
        }

        ModelElement<?> models = getModels();
        if( models != null ) {
            models.runUpdate();
        }
    }

    @Override
    public void activateUpdate() {
        // The active-state guard keeps repeated calls from cascading again through the children
        // and models.
        if(!this.isUpdateActive()) {
            super.activateUpdate();
            for (WidgetModel<?> child : getChildren()) {
                child.activateUpdate();
            }

            ModelElement<?> models = getModels();
            if( models != null ) {
                models.activateUpdate();
            }
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if(!this.isUpdateActive()) {
            // The container itself is activated unconditionally; only the children and models get
            // the expiry-checked call.
            super.activateUpdate();
            for (WidgetModel<?> child : getChildren()) {
                child.activateUpdateIfExpired();
            }

            ModelElement<?> models = getModels();
            if( models != null ) {
                models.activateUpdateIfExpired();
            }
        }
    }

    @Override
    public void deactivateUpdate() {
        if(this.isUpdateActive()) {
            super.deactivateUpdate();
            for (WidgetModel<?> child : getChildren()) {
                child.deactivateUpdate();
            }
            ModelElement<?> models = getModels();
            if( models != null ) {
                models.deactivateUpdate();
            }
        }
    }

    @Override
    public void terminate() {
        super.terminate();
        for(WidgetModel<?> child: getChildren()) {
            child.terminate();
        }

        ModelElement<?> models = getModels();
        if (models != null) {
            models.terminate();
        }
    }

    @Override
    public synchronized void resetFailedDownloads() {
        chidlrenRetry.resetFailedDownloads(getChildren());

        ModelElement<?> models = getModels();
        if( models != null ) {
            models.resetFailedDownloads();
        }

    }

    @Override
    public synchronized boolean retryFailedDownloads() {
        boolean ret = chidlrenRetry.retryFailedDownloads(getChildren());

        ModelElement<?> models = getModels();
        if( models != null ) {
            // models is called first so that its retry runs even when the children already
            // returned true; with ret first, the || would skip it.
            ret = models.retryFailedDownloads() || ret;
        }

        // After any retry the cached finished flag is cleared, which forces
        // isLoadingElementsFinished to rescan the children.
        if(ret == true) {
            this.isLoadingChildrenFinished = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isCompletelyLoaded() {

        ModelElement<?> models = getModels();


        return super.isCompletelyLoaded() &&
                this.chidlrenRetry.isLoadChildrenComplete(getChildren()) &&
                (models == null || models.isCompletelyLoaded());
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // An error counts as finished, and it is checked before the container's own load state.
        if(hasError()) {
            return true;
        }

        if(!isLoadComplete()) {
            return false;
        }

        // Once all children report finished, the result is cached and they are not rescanned until
        // a retry clears it; the scan stops at the first unfinished child.
        if(!isLoadingChildrenFinished) {
            boolean isFinished = true;
            for (WidgetModel<?> child : getChildren()) {
                if (!child.isLoadingElementsFinished()) {
                    isFinished = false;
                    break;
                }
            }
            isLoadingChildrenFinished = isFinished;
        }

        ModelElement<?> models = getModels();

        return isLoadingChildrenFinished && (models == null || models.isLoadingElementsFinished());
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> infoList) {
        super.getLoadingElements(infoList);
        for(WidgetModel<?> child: getChildren()) {
            child.getLoadingElements(infoList);
        }

        ModelElement<?> models = getModels();
        if( models != null ) {
            models.getLoadingElements(infoList);
        }

    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        for(WidgetModel<?> child: getChildren()) {
            child.markAccessed();
        }

        ModelElement<?> models = getModels();
        if( models != null ) {
            models.markAccessed();
        }

    }

    @Override
    public Object clone() {
        // The copy gets a freshly built list of cloned children and a cloned models element, so it
        // shares neither with the original.
        ContainerWidgetModel<?> cp = (ContainerWidgetModel<?>) super.clone();

        cp.initChildren(cloneChildren());

        ModelElement<?> models = getModels();
        cp.setModels( models == null ? null : (ModelElement<?>) models.clone() );

        return cp;
    }

    public List<WidgetModel<?>> cloneChildren() {
        List<WidgetModel<?>> children = getChildren();
        List<WidgetModel<?>> childrenCopy = new ArrayList<WidgetModel<?>>(children.size());

        for(WidgetModel<?> child: children) {
            childrenCopy.add((WidgetModel<?>) child.clone());
        }
        return childrenCopy;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        // No inherited status is gathered here; only the children and models add to the snapshot.
        for(WidgetModel<?> child: getChildren()) {
            child.getDownloadStatus(downloadStatusSnapshot);
        }

        ModelElement<?> models = getModels();
        if( models != null ) {
            models.getDownloadStatus(downloadStatusSnapshot);
        }
    }

    @Override
    public String getCreativeSkipReason() {
        // The container's own reason wins; otherwise the first child in list order with a reason
        // is used. Models are not consulted.
        String skipReason = super.getCreativeSkipReason();

        if (skipReason == null) {
            for (WidgetModel<?> child : getChildren()) {
                skipReason = child.getCreativeSkipReason();
                if (skipReason != null)
                    break;
            }
        }

        return skipReason;
    }
}
