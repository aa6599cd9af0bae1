/*
 * Widget model that owns a list of child model elements and carries its own lifecycle down to
 * them. Init, preload, update runs, activation, termination, access marking and loading queries
 * each act on this model through super and then on every child in list order. Init and the
 * activation calls are guarded by state checks, so repeated calls do not repeat the work on the
 * children. Whether the children have finished loading is cached in the isLoadingChildrenFinished
 * flag, and retryFailedDownloads clears it so the next query scans the children again. Cloning
 * gives the copy its own list of cloned children.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.status.download.DownloadStatusSnapshot;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.update.IUpdateHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The self-referencing type parameter lets subclasses keep their own type through the generic
 * WidgetModel base.
 */
public abstract class WrapperWidgetModel<Model extends WrapperWidgetModel<Model>> extends WidgetModel<Model> {
    /**
     * Callback for traverseChildren: each child is passed together with the same caller-supplied
     * parameter object.
     */
    public interface IChildrenVisitor<ParamType> {
        public void visit(ModelElement<?> child, ParamType param);
    }

    /**
     * Retry helper shared by resetFailedDownloads, retryFailedDownloads and isCompletelyLoaded;
     * each call hands it the current child list.
     */
    IUpdateHandler.ListDownloadRetry chidlrenRetry = new IUpdateHandler.ListDownloadRetry();

    @Expose
    public List<ModelElement<?>> children = new ArrayList<>();

    public List<ModelElement<?>> getChildren(){
        return children;
    }

    public <ParamType> void traverseChildren(IChildrenVisitor<ParamType> visitor, ParamType param){
        for (ModelElement<?> child : getChildren()) {
            visitor.visit(child, param);
        }
    }

    @Override
    public void init(int typeHint) {
        // Once this model is initialized, later calls do nothing, so children are never
        // initialized a second time through this path.
        if (!isInitialized()) {
            super.init(typeHint);

            for (ModelElement<?> child : getChildren()) {
                // A failing child does not stop the loop: the remaining children are still
                // initialized and the failure is shown on that child.
                try {
                    child.init(typeHint);
                } catch (Exception ex) {
                    logError("failed to initialize child widget", ex);
                    String msg = ex.getMessage();
                    // An exception with a null, empty or literal "null" message falls back to its
                    // toString, so a message-less NullPointerException becomes "Error:
                    // java.lang.NullPointerException".
                    if (msg == null || msg.isEmpty() || "null".equals(msg)){
                        msg = "" + ex;
                    }
                    child.setErrorText("Error: " + msg);
                }
            }
        }
    }

    @Override
    public void preload(int typeHint){
        super.preload(typeHint);
        setRoot(getRoot());
        for (ModelElement<?> child : getChildren()) {
            child.preload(typeHint);
        }
    }

    @Override
    public void runUpdate() {
        super.runUpdate();

        for (ModelElement<?> child : getChildren()) {
            child.runUpdate();
        }
    }

    @Override
    public void activateUpdate() {
        // Only an inactive model starts updates, and only then are the children activated.
        if (!isUpdateActive()) {
            super.activateUpdate();
            for (ModelElement<?> child : getChildren()) {
                child.activateUpdate();
            }
        }
    }

    @Override
    public void activateUpdateIfExpired() {
        if (!isUpdateActive()) {
            super.activateUpdate();
            for (ModelElement<?> child : getChildren()) {
                child.activateUpdateIfExpired();
            }
        }
    }

    @Override
    public void deactivateUpdate() {
        // Only an active model is deactivated, and only then are the children deactivated.
        if (isUpdateActive()) {
            super.deactivateUpdate();
            for (ModelElement<?> child : getChildren()) {
                child.deactivateUpdate();
            }
        }
    }

    @Override
    public void terminate() {
        super.terminate();

        for (ModelElement<?> widget : getChildren()) {
            widget.terminate();
        }
    }

    @Override
    public synchronized void resetFailedDownloads(){
        chidlrenRetry.resetFailedDownloads(getChildren());
    }

    @Override
    public synchronized boolean retryFailedDownloads(){
        // A true result means at least one child download was restarted, so a cached "children
        // finished" result would now be stale.
        if (chidlrenRetry.retryFailedDownloads(getChildren())) {
            // new children attempt to load
            // now, need to re-scan if children loaded completely
            isLoadingChildrenFinished = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean isCompletelyLoaded(){
        return super.isCompletelyLoaded() && chidlrenRetry.isLoadChildrenComplete(getChildren());
    }

    @Override
    public boolean isLoadingElementsFinished() {
        // An errored widget counts as finished, so anything waiting for loading is not held up by
        // it.
        if(hasError()){
            return true;
        }

        // if self loading is incomplete then the widget is loading still
        if(!isLoadComplete()){
            return false;
        }

        // otherwise, children should be checked
        if(!isLoadingChildrenFinished){
            // heavy work - scans entire components tree until identifies non finished
            boolean isLoadingElementsFinished = true;
            for(ModelElement<?> e : getChildren()){
                if(!e.isLoadingElementsFinished()){
                    isLoadingElementsFinished = false;
                    break;
                }
            }
            // Only a true result ends future scans; a false one leaves the flag false, so the next
            // call scans again from the first child.
            isLoadingChildrenFinished = isLoadingElementsFinished;
        }
        return isLoadingChildrenFinished;
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        super.getLoadingElements(loadingList);
        for(ModelElement<?> e : getChildren()){
            e.getLoadingElements(loadingList);
        }
    }

    @Override
    public void markAccessed() {
        super.markAccessed();
        for (ModelElement<?> child : getChildren()) {
            child.markAccessed();
        }
    }

    @Override
    public Object clone(){
        // super.clone copies fields as they are, so without this line the copy and the original
        // would share one children list.
        WrapperWidgetModel<?> copy = (WrapperWidgetModel<?>)super.clone();
        copy.children = cloneChildren();
        return copy;
    }

    public List<ModelElement<?>> cloneChildren(){
        List<ModelElement<?>> children = getChildren();
        List<ModelElement<?>> copyChildren = new ArrayList<>(children.size());
        for(ModelElement<?> child : children){
            copyChildren.add((ModelElement<?>) child.clone());
        }
        return copyChildren;
    }

    @Override
    public void getDownloadStatus(DownloadStatusSnapshot downloadStatusSnapshot) {
        // Only children add to the snapshot; the loop is skipped when the list is null or empty.
        if (children != null && !children.isEmpty()) {
            for (ModelElement<?> child : children) {
                child.getDownloadStatus(downloadStatusSnapshot);
            }
        }
    }

    /**
     * Each child is terminated before the list is emptied, so removed children do not keep running
     * updates.
     */
    public void removeChildren(){
        // wipe out the children
        if (children != null && !children.isEmpty()) {
            for (ModelElement<?> child : children) {
                child.terminate();
            }
        }
        children.clear();
    }
}
