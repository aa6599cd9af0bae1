/*
 * Runs a slideshow over the model's media widgets. Each update that carries new data
 * re-initializes the slideshow with a fresh iterator before the base class handles the update. No
 * update, a null model or null media leave the old items in place.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class FacebookAlbumGroupWidget extends SlideshowWidgetBase<FacebookAlbumGroupWidgetModel> {

    @Override
    public void updateItemView(ModelUpdateInfo<? extends FacebookAlbumGroupWidgetModel> updateInfo) {
        if (updateInfo.hasUpdate()) {
            FacebookAlbumGroupWidgetModel model = getModel();

            WidgetCollection media = (model != null ? model.getMediaWidgets() : null);

            if (media != null) {
                init(media.getIterator());
            }
        }

    	super.updateItemView(updateInfo);
    }
}
