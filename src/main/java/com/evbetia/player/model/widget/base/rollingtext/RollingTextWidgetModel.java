/*
 * Base for rolling-text widgets: prepareContent formats a list of entries into one formatted text
 * through rollingTextFormat, and getFormattedContent returns the latest result. setup must run
 * first, because prepareContent reads the root's font manager and setup scales the format.
 * Subclasses may supply a per-entry formatter.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.WidgetModel;

import java.util.List;

public abstract class RollingTextWidgetModel<Model extends RollingTextWidgetModel<Model>> extends WidgetModel<Model> {

	@Expose
	public RollingTextFormatData rollingTextFormat;

	private CharSequence formattedContent = "";

	public void prepareContent(List<TextEntryData> entries, boolean stripHtml) {
		// rollingTextFormat must be non-null here when there are entries.
		if(entries != null && !entries.isEmpty()) {
			IFormattedText contentBuilder = IFormattedText.FACTORY.create(rollingTextFormat.getTextLayoutVersion());
			rollingTextFormat.appendFormatted(entries, contentBuilder, stripHtml, getRoot().getPlayer().getFontManager(), getEntryTextFormatter());
			formattedContent = contentBuilder;
		} else {
			// A null or empty list gives a single space rather than empty content.
			formattedContent = " ";
		}
	}

	public CharSequence getFormattedContent() {
		return formattedContent;
	}

	public TextFormatData.IContentFormatter getEntryTextFormatter() {
		// Null means entries are formatted with no extra per-entry formatter.
		return null;
	}

	@Override
	public void setup(RootWidgetModel root, ContainerWidgetModel<?> parent) {
		super.setup(root, parent);
		if(rollingTextFormat != null) {
			rollingTextFormat.setScale(getModelScale());
		}
	}
}
