package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.ui.widget.ClockWidget;

/**
 * Clock widget that shows a date given to its model as render data.
 */
public class DateRenderWidget extends ClockWidget {
}
