/*
 * Runs a slideshow over the model's media. Each update that carries new data restarts the
 * slideshow from a fresh iterator over that media, and then the base class handles the update.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookGraph;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class FacebookAlbumWidget extends SlideshowWidgetBase<FacebookAlbumWidgetModel> {

    @Override
    public void updateItemView(ModelUpdateInfo<? extends FacebookAlbumWidgetModel> updateInfo) {
        if (updateInfo.hasUpdate()) {
            FacebookAlbumWidgetModel model = getModel();

            WebMediaCollection media = (model != null ? model.getMedia() : null);

            if (media != null) {
                init(media.getIterator());
            }
        }

    	super.updateItemView(updateInfo);
    }

    @Override
    public String getSafeMessage(String text) {
        return super.getSafeMessage(FacebookGraph.getSafeMessage(text));
    }
}
