/*
 * Browser widget that shows a poll page.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;

/**
 * A poll page shown in a browser view; the page is reloaded by the widget.
 */
public class PollWidgetModel extends BrowserWidgetModel<PollWidgetModel> {
    @Override
    public void init(int order) {
        super.init(order);
        // Only fills a gap: a handler already set, by super.init or earlier, is kept.
        if (getUpdateHandler() == null) {
            setUpdateHandler(new NotifyUpdateHandler<>(this));
        }
    }
}
