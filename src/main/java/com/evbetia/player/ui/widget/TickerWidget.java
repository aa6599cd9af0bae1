package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.TickerWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Scrolls the ticker text of its model.
 */
public class TickerWidget extends RollingTextWidgetBase<TickerWidgetModel> {
}
