/*
 * Text widget that shows the string passed in as render data, while the configured text field is
 * kept as the pattern. When a non-empty social message format is set, it restyles non-empty
 * content using the widget's text format and the player's font manager. setup scales that format
 * to the root's model scale.
 */
package com.evbetia.player.model.widget.base.render;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.TextWidgetModel;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.IRenderTargetModel;
import com.evbetia.player.model.widget.base.SocialMessageFormat;

public class TextRenderWidgetModel extends TextWidgetModel implements IRenderTargetModel {

	@Expose SocialMessageFormat messageFormat;

	String renderText;

	public TextRenderWidgetModel() {
		disablePaddding = true;
		enableLineAdjustment = false;
	}

	@Override
	public void setRenderData(Object data, String cacheName, String cachePrefix, String cacheQualifier) {
		// Data must be a String; null is allowed and shows as empty text through getText.
		this.renderText = (String) data;
	}

	@Override
	public CharSequence applyExtendedFormat(CharSequence textContent) {
		if(messageFormat != null && !messageFormat.isEmpty() && textContent != null && textContent.length() > 0) {
			// Needs setup to have run, since the font manager is reached through the root.
			return messageFormat.apply(textContent, textFormat, getRoot().getPlayer().getFontManager());
		} else {
			return textContent;
		}
	}

	public String getPattern() {
		return text;
	}

	@Override
	public String getText() {
		return renderText != null ? renderText : "";
	}

	@Override
	public void setup(RootWidgetModel root, ContainerWidgetModel<?> parent) {
		super.setup(root, parent);
		if(messageFormat != null) {
			messageFormat.setScale(root.getModelScale());
		}
	}

}
