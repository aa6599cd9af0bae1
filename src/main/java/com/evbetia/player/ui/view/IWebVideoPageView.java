package com.evbetia.player.ui.view;

/**
 * A web page view that plays a web video.
 */
public interface IWebVideoPageView extends IWebPageView {
}
