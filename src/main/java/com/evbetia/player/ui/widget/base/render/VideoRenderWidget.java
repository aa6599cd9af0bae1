/*
 * Holds back the normal video update until the render-data model reports that it is completely
 * loaded. It then either passes the update on or, when there is no media, marks the view with an
 * error once.
 */
package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.VideoWidgetModel;
import com.evbetia.player.model.widget.base.render.VideoRenderWidgetModel;
import com.evbetia.player.ui.widget.VideoWidget;

/**
 * Video widget that updates its view only once its model (a video given as render data) is
 * completely loaded.
 */
public class VideoRenderWidget extends VideoWidget {

    @Override
    public void updateItemView(ModelUpdateInfo<? extends VideoWidgetModel> info) {
        // The cast assumes a VideoRenderWidgetModel; any other model throws ClassCastException.
        VideoRenderWidgetModel model = (VideoRenderWidgetModel) this.getModel();
        if (model.isCompletelyLoaded()) {
            if (model.getMedia() != null) {
                super.updateItemView(info);
            } else if (!hasError()) {
                setViewError("no media loaded");
            }
        }
    }
}
