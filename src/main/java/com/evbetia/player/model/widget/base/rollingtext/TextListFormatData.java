/*
 * Layout settings for a list of title and text entries, read from exposed fields. appendFormatted
 * writes each entry into an IFormattedText, title then text, or reversed when the placement is
 * "after", using spacers built once on the first call. The direction string is parsed lazily and
 * cached, and any value other than down, right or left counts as up. setScale passes a scale to
 * both formats.
 */
package com.evbetia.player.model.widget.base.rollingtext;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.base.ModelData;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.DirectionType;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TextListFormatData extends ModelData {

	@Expose private String direction;
	@Expose private String titlePlacement;
	@Expose private TextFormatData titleFormat;
	@Expose private TextFormatData textFormat;
	@Expose private int spacing;
	@Expose private int textLayoutVersion;

	private DirectionType directionValue = null;
	String interSpacer;
	String entrySpacer;
	boolean isInitialized = false;

	public TextListFormatData() {
		
	}
	
	public TextListFormatData(TextFormatData titleFormat, TextFormatData textFormat) {
		this.titleFormat = titleFormat;
		this.textFormat = textFormat;
	}

	public DirectionType getDirection() {
		// Cached after the first call, so a later setDirection does not change the result, and the
		// spacers keep their first layout.
		if(directionValue == null) {
			if("down".equals(direction)) {
				directionValue = DirectionType.DOWN;
			} else if("right".equals(direction)) {
				directionValue = DirectionType.RIGHT;
			} else if("left".equals(direction)) {
				directionValue = DirectionType.LEFT;
			} else {
				// default "up"
				directionValue = DirectionType.UP;
			}
		}
		return directionValue;
	}

	public boolean isVertical() {
		DirectionType dir = getDirection();
		return dir.equals(DirectionType.UP) || dir.equals(DirectionType.DOWN);
	}

	public boolean isHorizontal() {
		return !isVertical();
	}

	public boolean isPositiveDirection() {
		DirectionType dir = getDirection();
		return dir.equals(DirectionType.RIGHT) || dir.equals(DirectionType.DOWN);
	}

	public TextFormatData getTitleFormat() {
		return titleFormat;
	}

	public TextFormatData getTextFormat() {
		return textFormat;
	}

	public String getTitlePlacement() {
		return titlePlacement;
	}

	public void setTitlePlacement(String placement) {
		titlePlacement = placement;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void appendFormatted(List<TextEntryData> entries, IFormattedText content, boolean stripHtml, FontManager fontManager, TextFormatData.IContentFormatter entryTextFormatter) {
		boolean isVertical = isVertical();
		// On the first call only, when rolling text is accelerated, this changes the shared title
		// and text formats: horizontal lists drop text alignment, and both formats create render
		// blocks.
		if(!isInitialized) {
			if(AppContext.getInstance().getSharedStore().isRollingTextAccelerated()) {
				if(!isVertical) {
					titleFormat.textAlign = null;
					textFormat.textAlign = null;
				}
				titleFormat.createRenderBlocks = true;
				textFormat.createRenderBlocks = true;
			}
			initSpacers();
			isInitialized = true;
		}

		int entriesCount = entries.size();
		for(int i = 0; i < entriesCount; i++) {
			TextEntryData entry = entries.get(i);
			// In a horizontal list the last entry gets no trailing spacer; vertical lists keep it
			// after every entry.
			appendFormatted(content, entry.title, entry.text, interSpacer, (!isVertical && i == entriesCount - 1) ? "" : entrySpacer, stripHtml, fontManager, entryTextFormatter);
		}
	}

	private void initSpacers() {
		boolean isVertical = isVertical();
		// The spacer between title and text is a newline when vertical and a space when
		// horizontal.
		String spcs = isVertical ? "\n" : " ";
		interSpacer = spcs;
		if(!isVertical) {
			spcs = "\u2005\u2005";
		}

		StringBuilder sb = new StringBuilder();
		// spacing + 1 copies are added; for example, horizontal with spacing 2 gives three pairs
		// of U+2005 spaces, and vertical with spacing 0 gives one newline. A negative spacing
		// gives an empty spacer.
		for(int i = 0; i <= spacing; i++) {
			sb.append(spcs);
		}
		entrySpacer = sb.toString();

	}

	private void appendFormatted(IFormattedText content, String title, String text, String interSpacer, String entrySpacer, boolean stripHtml, FontManager fontManager, TextFormatData.IContentFormatter entryTextFormatter) {
		// A null or unknown placement puts the title first.
		boolean isBefore = !"after".equals(titlePlacement);
		if(isBefore) {
			titleFormat.appendFormatted(content, title, interSpacer, stripHtml, isHorizontal(), fontManager);
			if(!StringUtils.isEmpty(text)) {
				textFormat.appendFormatted(content, text, entrySpacer, stripHtml, isHorizontal(), fontManager, entryTextFormatter);
			} else {
				// Empty text is replaced by a space so the entry spacer is still written; the
				// title before it is passed on unchanged.
				textFormat.appendFormatted(content, " ", entrySpacer, stripHtml, isHorizontal(), fontManager, entryTextFormatter);
			}
		} else {
			textFormat.appendFormatted(content, text, interSpacer, stripHtml, isHorizontal(), fontManager, entryTextFormatter);
			if(!StringUtils.isEmpty(title)) {
				titleFormat.appendFormatted(content, title, entrySpacer, stripHtml, isHorizontal(), fontManager);
			} else {
				// The same substitution applies to an empty title when it is placed after the
				// text.
				titleFormat.appendFormatted(content, " ", entrySpacer, stripHtml, isHorizontal(), fontManager);
			}
		}
	}

	public int getTextLayoutVersion() {
		return textLayoutVersion;
	}

	public void setScale(ScaleTransform scale) {
		TextFormatData.setScale(scale, titleFormat, textFormat);
	}
}
