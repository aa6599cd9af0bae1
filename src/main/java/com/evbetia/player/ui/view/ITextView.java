/*
 * Text view contract on top of IView: size, padding, background and text colour, content, font
 * format, line spacing and alignment. TextViewOptions carries layout options and always ends up
 * holding a scale. The scaled setPadding overload converts each edge before calling the plain
 * setPadding.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.font.FontManager;

public interface ITextView extends IView {
	/**
	 * Horizontal text alignment enumerator
	 *
	 */
	 enum TextAlignment {
		LEFT,
		CENTER,
		RIGHT,
		JUSTIFY
	}

	/**
	 * Set the text size in pixels
	 * @param textSize text size
	 */
	void setTextSize(float textSize);

	/**
	 * Return the the text size in pixels
	 * @return the text size
	 */
	float getTextSize();

	/**
	 * Set view inner margins
	 * @param left left margin
	 * @param top top margin
	 * @param right right margin
	 * @param bottom bottom margin
	 */
	void setPadding(float left, float top, float right, float bottom);

	/**
	 * Set view background color in ARGB format
	 * @param color background color (ARGB)
	 */
	void setBackgroundColor(int color);

	/**
	 * Sets the text content
	 * @param content Sequence of characters to show by this text view
	 */
	void setContent(CharSequence content);

	/**
	 * Enables/disables single line mode.
	 *
	 * @param isShort boolean flag
	 */
	void setSingleLine(boolean isShort);

	/**
	 * Set text color in ARGB format
	 * @param color text color
	 */
	void setTextColor(int color);

	/**
	 * Set text in bold/italics/underlined modes
	 * @param isBold boolean flag
	 * @param isItalic boolean flag
	 * @param isUnderlined boolean flag
	 */
	void setTextFormat(FontManager fontManager, TextFormatData textFormat, boolean isBold, boolean isItalic, boolean isUnderlined);


	void setLineSpacingExtra(float lineSpacingExtra);

	void setLineSpacing(float lineSpacing);

	void setTextAlign(TextAlignment alignment);


	/**
	 * Fields are public and can change after construction; the constructor only fills in a missing
	 * scale.
	 */
	class TextViewOptions {
		public int textLayoutVersion;
		public boolean suppressPadding;
		public ScaleTransform layoutScale;

		public TextViewOptions(boolean suppressPadding, int textLayoutVersion, ScaleTransform layoutScale) {
			this.suppressPadding = suppressPadding;
			this.textLayoutVersion = textLayoutVersion;
			this.layoutScale = layoutScale;
			// A null scale is replaced by a uniform scale of 1, so layoutScale is never null after
			// construction.
			if (this.layoutScale == null) {
				this.layoutScale = new ScaleTransform.UniformScaleTransform(1f);
			}
		}
	}

	void setTextSize(float textSize, ScaleTransform scale);

	default void setPadding(float left, float top, float right, float bottom, ScaleTransform scale) {
		// Horizontal edges (left, right) go through sx and vertical ones (top, bottom) through sy;
		// a null scale, or one whose hasScale() is false, passes the values through unchanged.
		if (scale != null && scale.hasScale()) {
			setPadding(scale.sx(left), scale.sy(top), scale.sx(right), scale.sy(bottom));
		} else {
			setPadding(left, top, right, bottom);
		}
	}
}
