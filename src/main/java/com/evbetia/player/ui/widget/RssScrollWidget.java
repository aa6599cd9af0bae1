package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.rss.RssScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Scrolls the items of an RSS feed as one line of text.
 */
public class RssScrollWidget extends RollingTextWidgetBase<RssScrollWidgetModel> {
}
