/*
 * Shows a model's formatted text in a platform text view. A content-only update just replaces the
 * text. Any other update runs the base update, creates the view once with the model's padding,
 * layout version and scale, then reapplies the format and the content.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class TextWidget extends WidgetBase<TextWidgetModel>
{
    private ITextView textView;

    public TextWidget()
    {
    }


    @Override
    public void updateItemView(ModelUpdateInfo<? extends TextWidgetModel> udpateInfo)
    {
        // Updates that carry no change return without touching the view.
        if (!udpateInfo.hasUpdate())
        {
            return;
        }
        // update type UPDATE_CONTENT: only the text content changed
        if (udpateInfo.getUpdateType() == ModelUpdateInfo.UPDATE_CONTENT)
        {
            logTrace("text widget content update");
            textView.setContent(getModel().getFormattedText());
            return;
        }
        super.updateItemView(udpateInfo);

        TextWidgetModel model = getModel();

        boolean disablePadding = model.isDisablePaddding();
        // The options are read only when the view is first made; later changes to padding, layout
        // version or scale do not rebuild it.
        if (textView == null)
        {
            ITextView.TextViewOptions options = new ITextView.TextViewOptions(disablePadding, model.getTextLayoutVersion(), model.getModelScale());
            textView = Platform.UI.createTextDisplay(getPresenterView(), options);
            addViewWithMargins(textView);
        }
        textView.setSingleLine(false);
        TextFormatData textFormat = model.getTextFormat();
        boolean hasTextFlow = model.hasTextFlow();

        // With text flow, the fourth argument is true whatever disablePadding is, and the fifth is
        // false whatever the model's line-adjustment setting is.
        textView.setTextFormat(model.getRoot().getPlayer().getFontManager(), textFormat,
                model.getRoot().isFontSupportEnabled(),
                disablePadding || hasTextFlow, (model.isEnableLineAdjustment() && !hasTextFlow));
        textView.setContent(getModel().getFormattedText());

    }

    public boolean enableLineAdjustment(){
        return true;
    }

    public ITextView getTextView()
    {
        return textView;
    }
}
