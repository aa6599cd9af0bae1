/*
 * The wildcard lets a listener for M take update info about any subtype of M.
 */
package com.evbetia.player.model.base;

import com.evbetia.player.model.ModelUpdateInfo;

/**
 * Receives the update events of a model; called on the UI thread.
 */
public interface IModelListener<M extends ModelElement<?>> {

    void onUpdate(ModelUpdateInfo<? extends M> updateInfo);
}
