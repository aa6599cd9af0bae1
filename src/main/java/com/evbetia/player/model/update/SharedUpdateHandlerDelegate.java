/*
 * Exposes another update handler under a shared id. Load state, retries, progress and the
 * post-process label come from the wrapped handler. Every scheduling call is a no-op, and
 * isUpdateActive always returns false. Error and info text set on this delegate take precedence;
 * the wrapped handler's text is read only while the local value is null. Listeners are registered
 * on both the wrapped handler and this one, so dispatches from either reach them.
 */
package com.evbetia.player.model.update;

import com.evbetia.player.model.base.IModelListener;
import com.evbetia.player.model.base.ModelElement;

public class SharedUpdateHandlerDelegate< Model extends ModelElement<?> > extends NotifyUpdateHandler<Model> {

    IUpdateHandler<Model> updateHandler;
    String infoText = null;
    String errorText = null;
    String sharedId = null;

    public SharedUpdateHandlerDelegate(String sharedId, Model delegatedPlayer, IUpdateHandler<Model> updateHandler, String cacheName) {
        // Passing false turns off inherited update support; the scheduling methods below are also
        // overridden as no-ops.
        super( delegatedPlayer, cacheName, false );
        this.updateHandler = updateHandler;
        this.sharedId = sharedId;
    }

    @Override
    public boolean isLoadComplete() {
        return updateHandler.isLoadComplete();
    }

    @Override
    public boolean isCompletelyLoaded() {
        return updateHandler.isCompletelyLoaded();
    }

    @Override
    public boolean retryFailedDownloads() {
        return updateHandler.retryFailedDownloads();
    }

    @Override
    public void resetFailedDownloads() {
        updateHandler.resetFailedDownloads();
    }

    @Override
    public boolean isUpdateActive() {
        return false;
    }

    @Override
    public void setUpdateInterval( int updateInterval ) {
        // do nothing
    }

    @Override
    public int getUpdateInterval() {
        return 0;
    }

    @Override
    public void activateUpdate() {
        // do nothing
    }

    @Override
    public void activateUpdateIfExpired() {
        // do nothing
    }

    @Override
    public void deactivateUpdate() {
        // do nothing
    }

    @Override
    public boolean hasError() {
        // A local error wins; e.g. errorText "x" over a wrapped handler without errors gives true
        // here and "x" from getErrorText.
        return errorText != null || updateHandler.hasError();
    }

    @Override
    public String getErrorText() {
        return errorText != null ? errorText : updateHandler.getErrorText();
    }

    @Override
    public void setErrorText(String errorText ) {
        // Setting null makes the getters fall back to the wrapped handler's error again.
        this.errorText = errorText;
    }

    @Override
    public boolean hasInfo() {
        return infoText != null || updateHandler.hasInfo();
    }

    @Override
    public String getInfoText() {
        return infoText != null ? infoText : updateHandler.getInfoText();
    }

    @Override
    public void setInfoText(String message) {
        this.infoText = message;
    }

    @Override
    public void runUpdate() {
        // do nothing
    }

    @Override
    public long getLoadProgress() {
        return updateHandler.getLoadProgress();
    }

    @Override
    public String getLoadPostProcessLabel() {
        return updateHandler.getLoadPostProcessLabel();
    }

    @Override
    public void addModelListener(IModelListener<Model> modelListener) {
        // Added to the wrapped handler first, so its dispatches reach the listener, then
        // registered locally as well.
        updateHandler.addModelListener( modelListener );
        super.addModelListener( modelListener );
    }

    @Override
    public void removeModelListener( IModelListener<Model> modelListener) {
        // Removal mirrors addModelListener, taking the listener off both handlers.
        updateHandler.removeModelListener( modelListener );
        super.removeModelListener( modelListener );
    }

    public String getSharedId() {
        return this.sharedId;
    }
}
