package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.WebpageWidgetModel;
import com.evbetia.player.ui.widget.base.BrowserWidget;

/**
 * Shows a web page (also used for Ustream models, which are web pages).
 */
public class WebpageWidget extends BrowserWidget<WebpageWidgetModel> {
}
