/*
 * Shows the model's time as text in one platform text view, using the model's date printer;
 * subclasses can replace the text by overriding getTimeText. updateItemView creates the view on
 * its first call and then re-applies format and wrapping on every call. It must run before
 * updateTime or getTimeText, because both use textView and dateFormat. start adds a timed refresh
 * unless the model is a still clock, and stop removes it.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.update.IUpdateInvoker;
import com.evbetia.player.model.widget.ClockWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.widget.base.WidgetBase;

import java.util.Date;

import org.apache.commons.lang3.time.DatePrinter;

public class ClockWidget extends WidgetBase<TextWidgetModel> {
	
	private ITextView textView;

    DatePrinter dateFormat;
	
	@Override
	public void updateItemView(ModelUpdateInfo<? extends TextWidgetModel> updateInfo) {
		super.updateItemView(updateInfo);
		
		TextWidgetModel model = getModel();

		// The view is created only once; later updates reuse it and only refresh its settings.
		if (textView == null) {
			ITextView.TextViewOptions options = new ITextView.TextViewOptions(false, -1, model.getModelScale());
			
			textView = Platform.UI.createTextDisplay(getPresenterView(), options);
			
			addViewWithMargins(textView);
		}

		// These casts assume a ClockWidgetModel, and subclasses inherit them, so their models must
		// be ClockWidgetModels too.
		dateFormat = ((ClockWidgetModel)model).getDateTimeFormat();
        textView.setSingleLine(!((ClockWidgetModel)model).isAutoWrap());

        textView.setTextFormat(model.getRoot().getPlayer().getFontManager(), model.getTextFormat(),
				model.getRoot().isFontSupportEnabled(), model.isDisablePaddding(), true);
		
		updateTime();
	}
	
	public String getTimeText() {
		ClockWidgetModel model = (ClockWidgetModel)getModel();
		Date time = model.getTime();
        // A null model time shows as an empty string.
        if (time != null)
		    return dateFormat.format(time);
        return "";
	}
	
	public void updateTime() {
		textView.setContent(getTimeText());
	}
	
	IUpdateInvoker timeUpdater; 
	
	@Override
	public void start() {
		if (!isStarted()) {
			super.start();

			ClockWidgetModel model = (ClockWidgetModel)getModel();
			// A still clock gets no timer, so it keeps the time from its last update.
			if (!model.isStillClock()) {
				timeUpdater  = Platform.INSTANCE.createUIInvoker(new Runnable() {
					@Override
					public void run() {
						updateTime();
					}
				}, 1000, true);
                timeUpdater.setSupressSubsequentTraces(true);
                timeUpdater.start();
			}
		}
	}

	@Override
	public void stop() {
		// Nulling the invoker makes a second stop call skip this block.
		if (timeUpdater != null) {
			timeUpdater.stop();
			timeUpdater = null;
		}
		super.stop();
	}
}
