package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.ui.widget.base.RollingTextWidgetBase;

/**
 * Scrolls tweets as one line of text.
 */
public class TwitterScrollWidget extends RollingTextWidgetBase<TwitterScrollWidgetModel> {
}
