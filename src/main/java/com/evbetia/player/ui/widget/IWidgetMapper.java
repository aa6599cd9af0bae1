package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.base.WidgetModel;

/**
 * Maps a widget model class to the widget class that shows it.
 */
public interface IWidgetMapper {
	/**
	 * @return the widget class, or null when none is registered
	 */
	Class<? extends IWidget<?>> getWidgetClass(Class<? extends WidgetModel<?>> modelClass);
}
