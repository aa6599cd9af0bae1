/*
 * Reloads the poll page on the browser widget's interval, falling back to 60000 when that interval
 * is zero or negative.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.widget.PollWidgetModel;
import com.evbetia.player.ui.widget.base.BrowserWidget;

public class PollWidget extends BrowserWidget<PollWidgetModel> {

    @Override
    public int getReloadInterval() {
        int reloadInterval = super.getReloadInterval();
        return reloadInterval <= 0 ? 60000 : reloadInterval;
    }

}
