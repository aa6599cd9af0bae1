/*
 * Holds the video id read from the creative data.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.base.WidgetModel;

/**
 * A YouTube video shown by the platform's YouTube view.
 */
public class YoutubeWidgetModel extends WidgetModel<YoutubeWidgetModel> {
    /**
     * Private with only a getter here, so Gson sets it by reflection.
     */
    @Expose
    private String videoId;

    @Override
    public void init(int order) {
        super.init(order);
        // As in PollWidgetModel, a notify handler is added only when none is set yet.
        if (getUpdateHandler() == null) {
            setNotifyUpdateHandler();
        }
    }

    public String getVideoId() {
        return videoId;
    }
}
