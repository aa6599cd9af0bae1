/*
 * Runs the base initialisation, then makes sure the model has an update handler.
 */
package com.evbetia.player.model.widget.kaltura;

import com.evbetia.player.model.widget.base.WidgetModel;

/**
 * Kaltura element of a creative. The player does not play it: the widget factory shows it as an
 * error widget.
 */
public class KalturaWidgetModel extends WidgetModel<KalturaWidgetModel> {
    @Override
    public void init(int order) {
        super.init(order);
        // A handler set before init is kept; only a missing one gets the notify handler.
        if (getUpdateHandler() == null) {
            setNotifyUpdateHandler();
        }
    }
}
