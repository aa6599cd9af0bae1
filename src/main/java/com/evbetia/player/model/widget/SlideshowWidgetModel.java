/*
 * Container widget for a slideshow that exposes its shuffle, play-count and start-paused settings.
 * It never reports a skip reason and drops child skip notifications. init adds a notify update
 * handler when none is set.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;

public class SlideshowWidgetModel extends ContainerWidgetModel<SlideshowWidgetModel> {

    @Expose
    public boolean shuffle = false;

    @Expose
    public int playCount = 0;

    @Expose
    public boolean startInPausedState = false;


    public SlideshowWidgetModel() {
        super();
    }


    //slideshows never report a skip reason
    @Override
    public String getCreativeSkipReason() {
        return null;
    }

    @Override
    public void onChildSkipCreative(WidgetModel<?> source, String skipReason) {
        // override - ignore skips
    }

    @Override
    public void init(int order) {
        super.init(order);
        // Checked after super.init, so a handler set during base init is kept.
        if (this.getUpdateHandler() == null) {
            this.setNotifyUpdateHandler();
        }
    }
}
