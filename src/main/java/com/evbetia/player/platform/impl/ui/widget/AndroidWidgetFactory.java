/*
 * Supplies the widget classes for the Android platform. It keeps the default factory's choices and
 * overrides only the shape, social image and social video widget classes. Callers receive classes,
 * not instances, so creating the widget is left to the caller.
 */
package com.evbetia.player.platform.impl.ui.widget;

import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.SocialVideo;
import com.evbetia.player.ui.widget.DefaultWidgetFactory;
import com.evbetia.player.ui.widget.IWidget;

/**
 * The widget factory of the Android platform: the default widgets plus the Android shape and
 * social media widgets.
 */
public class AndroidWidgetFactory extends DefaultWidgetFactory {

	@Override
	public Class<? extends IWidget<? extends ShapeWidgetModel>> getShapeWidgetClass() {
		// Each override pairs a widget model type with the Android widget class that shows it.
		return ShapeWidget.class;
	}

	@Override
	public Class<? extends IWidget<? extends SocialImage>> getSocialImageWidgetClass() {
		return SocialImageWidget.class;
	}

	@Override
	public Class<? extends IWidget<? extends SocialVideo>> getSocialVideoWidgetClass() {
		return SocialVideoWidget.class;
	}
}
