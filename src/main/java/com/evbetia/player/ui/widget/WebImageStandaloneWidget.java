/*
 * Image widget that applies the model's scale alignment after each update. Without an alignment
 * but with aspect ratio kept, once the image loads it pins the image to the start and shrinks the
 * view to the image's own size when both model dimensions are larger.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.WebImageWidgetModel;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.base.ImageWidgetBase;

public class WebImageStandaloneWidget extends ImageWidgetBase<WebImageWidgetModel>
{

    @Override
    public void updateItemView(ModelUpdateInfo<? extends WebImageWidgetModel> udpateInfo)
    {
        super.updateItemView(udpateInfo);
        WebImageWidgetModel model = getModel();
        if (view != null && model.getScaleAlignH() != null && model.keepAspectRatio)
        {
            setScaleType(model.getScaleAlignH(), model.getScaleAlignV());
        }
    }

    @Override
    public void onLoadSuccess()
    {
        if (getModel().getScaleAlignH() == null && getModel().keepAspectRatio)
        {
            // For example, a 800x600 model with a 400x300 image sets the view to 400x300, while a
            // 1000x300 image leaves the view unchanged.
            if (getModel().height > view.getOriginalHeight() && getModel().width > view.getOriginalWidth())
            {
                view.setDimensions((float) view.getOriginalWidth(), (float) view.getOriginalHeight());
            }
            setScaleType(ScaleAlignment.FIT_START);
        }
    }
}
