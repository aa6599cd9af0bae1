/*
 * Shows an error message view built from a fixed constructor message and, for text models, the
 * model's text.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.ui.widget.base.WidgetBase;

public class ErrorWidget extends WidgetBase {
	public ErrorWidget() {
	}
	public ErrorWidget(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	String errorMessage = null;

	@Override
	public void updateItemView(ModelUpdateInfo updateInfo) {
		super.updateItemView(updateInfo);
		
		if (!updateInfo.getRawSource().hasError()) {
			if (getAppContext().getSharedStore().isNotifyOn()) {
				// A local copy is used, so the field never changes and repeated updates never pile
				// up text.
				String errorMessage = this.errorMessage;
				if (updateInfo.getRawSource() instanceof TextWidgetModel) {
					String sourceErrorMessage = ((TextWidgetModel)updateInfo.getRawSource()).getText();
					if (errorMessage != null && !errorMessage.equals(sourceErrorMessage)) {
						errorMessage += " " + sourceErrorMessage;
					} else {
						errorMessage = sourceErrorMessage;
					}
				}
				if (errorMessage == null)
					errorMessage = "Unknown error";

				createErrorView(errorMessage);
			}
		}
	}

	@Override
	public void updateErrorView() {
	}

}
