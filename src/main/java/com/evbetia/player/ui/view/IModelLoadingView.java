/*
 * Takes the list of model load entries to show through a single setter.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.ModelLoadInfo;

import java.util.List;

/**
 * A view listing the models being loaded.
 */
public interface IModelLoadingView extends IView {
	void setLoadingList(List<ModelLoadInfo> loadingList);
}
