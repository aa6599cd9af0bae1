/*
 * Runs a slideshow over the model's media widgets. An update that carries new data rebuilds the
 * slideshow from a fresh iterator before the base class processes it. No update, a null model or
 * null media keep the current items.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.instagram.InstagramGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class InstagramGroupWidget extends SlideshowWidgetBase<InstagramGroupWidgetModel> {

    @Override
    public void updateItemView(ModelUpdateInfo<? extends InstagramGroupWidgetModel> updateInfo) {
        if (updateInfo.hasUpdate()) {
            InstagramGroupWidgetModel model = getModel();

            WidgetCollection media = (model != null ? model.getMediaWidgets() : null);

            if (media != null) {
                init(media.getIterator());
            }
        }

    	super.updateItemView(updateInfo);
    }

}
