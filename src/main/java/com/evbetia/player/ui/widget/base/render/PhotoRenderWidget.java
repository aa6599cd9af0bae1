/*
 * A photo widget that draws only once its model is completely loaded. It hands off to PhotoWidget
 * when media is present, otherwise sets a view error, and sends no play-end report.
 */
package com.evbetia.player.ui.widget.base.render;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.PhotoWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.ui.widget.PhotoWidget;

public class PhotoRenderWidget extends PhotoWidget {

    @Override
    public void updateItemView(ModelUpdateInfo<? extends PhotoWidgetModel> info) {

        PhotoRenderWidgetModel model = (PhotoRenderWidgetModel) this.getModel();

        if(model.isCompletelyLoaded()) {

            if (model.getMedia() != null) {
                super.updateItemView(info);

            } else {

                // An existing error is kept. With no URL, an error is raised only when a default
                // image was expected; otherwise the widget stays empty without an error.
                if (!hasError()) {
                    if (model.getUrl() == null) {
                        if(model.hasDefaultImage()) {
                            setViewError("default image failed to load");
                            logError("default image failed to load");
                        }
                    } else {
                        setViewError("no media loaded");
                    }
                }
            }
        }
    }

    @Override
    public void reportPlayEnd() {

    }
}
