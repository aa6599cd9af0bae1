/*
 * On each update that carries a change, restarts the slideshow over the model's media widgets,
 * then runs the base update. When the model or its media collection is null, the base keeps its
 * current iterator.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class TwitterGroupWidget extends SlideshowWidgetBase<TwitterGroupWidgetModel>
{
    @Override
    public void updateItemView(ModelUpdateInfo<? extends TwitterGroupWidgetModel> udpateInfo)
    {
        if (udpateInfo.hasUpdate())
        {
            TwitterGroupWidgetModel model = getModel();
            WidgetCollection mediaWidgets = null;

            if (model != null)
            {
                mediaWidgets = model.getMediaWidgets();
            }

            if (mediaWidgets != null)
            {
                init(mediaWidgets.getIterator());
            }
        }
        super.updateItemView(udpateInfo);
    }
}
