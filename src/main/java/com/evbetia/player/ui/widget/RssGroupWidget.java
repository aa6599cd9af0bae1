/*
 * On an update with changes, restarts the slideshow over the model's media widgets by passing
 * their iterator to init before the base class handles the update; with no model or no collection,
 * only the base handling runs.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.rss.RssGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class RssGroupWidget extends SlideshowWidgetBase<RssGroupWidgetModel> {

    @Override
    public void updateItemView(ModelUpdateInfo<? extends RssGroupWidgetModel> update) {
        if (update.hasUpdate()) {
            RssGroupWidgetModel model = getModel();
            WidgetCollection widgets = model != null ? model.getMediaWidgets() : null;
            if (widgets != null) {
                init(widgets.getIterator());
            }
        }
        super.updateItemView(update);
    }
}
