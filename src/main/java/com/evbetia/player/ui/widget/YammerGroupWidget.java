/*
 * On each update that carries a change, restarts the slideshow over the model's media widgets,
 * then runs the base update. When the model or its media collection is null, the base keeps its
 * current iterator.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.base.WidgetCollection;
import com.evbetia.player.model.widget.yammer.YammerGroupWidgetModel;
import com.evbetia.player.ui.widget.base.SlideshowWidgetBase;

public class YammerGroupWidget extends SlideshowWidgetBase<YammerGroupWidgetModel>
{
    @Override
    public void updateItemView(ModelUpdateInfo<? extends YammerGroupWidgetModel> updateInfo)
    {
        if (updateInfo.hasUpdate())
        {
            YammerGroupWidgetModel model = getModel();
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
        super.updateItemView(updateInfo);
    }
}
