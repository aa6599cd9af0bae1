/*
 * When an update carries changes, rebuilds the slideshow from the model's media collection by
 * passing its iterator to init, then lets the base slideshow class handle the update; a null model
 * or null collection skips the rebuild.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class InstagramWidget extends SlideshowWidgetBase<InstagramWidgetModel> {

    @Override
    public void updateItemView(ModelUpdateInfo<? extends InstagramWidgetModel> update) {
        if (update.hasUpdate()) {
            InstagramWidgetModel model = getModel();
            WebMediaCollection widgets = model != null ? model.getMedia() : null;
            if (widgets != null) {
                init(widgets.getIterator());
            }
        }
        super.updateItemView(update);
    }
}
