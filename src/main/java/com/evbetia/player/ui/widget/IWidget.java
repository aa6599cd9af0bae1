package com.evbetia.player.ui.widget;

import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.ui.IModelPresenter;

/**
 * A presenter of one widget model inside a composite creative.
 *
 * @param <M> widget model type
 */
public interface IWidget<M extends ModelElement<?>> extends IModelPresenter<M> {
	/**
	 * Lays the widget's view out again (size, rotation, margins, position)
	 *
	 * @param reset true to redo the whole layout
	 * @return true when the layout changed
	 */
	boolean updateLayout(boolean reset);
}
