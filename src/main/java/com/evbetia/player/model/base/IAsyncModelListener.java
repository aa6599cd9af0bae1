package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

/**
 * A model listener that first sees the event on the update thread.
 */
public interface IAsyncModelListener<M extends ModelElement<?>> extends IModelListener<M> {

    /**
     * Called on the update thread before the event is handed to the UI thread.
     * @return True, if onUpdate must still run on the UI thread.
     */
    boolean onBeforeUpdate(ModelUpdateInfo<? extends M> updateInfo);
}
