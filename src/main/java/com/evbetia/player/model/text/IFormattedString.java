/*
 * Platform-neutral contract for styled text, where callers apply colours, fonts and alignment to
 * half-open character ranges. The text can also be cut into render blocks that are drawn
 * separately. Because an instance is a CharSequence, it can be passed straight to code that only
 * reads plain text.
 */
package com.evbetia.player.model.text;

import com.evbetia.player.model.widget.base.font.FontManager;

/**
 * Text with formatting (colours, fonts, sizes, alignment) over character ranges [start, end).
 * The platform supplies the implementation (IFormattedText.FACTORY).
 */
public interface IFormattedString extends CharSequence {

    /** Text layout version of the creative; 4 and above enables hyphen breaks and line heights. */
    int getLayoutVersion();

    /** color is RGB. */
    void setTextColor(int color, int start, int end);

    /** color is RGB, opacity from 0 to 1. */
    void setTextColor(int color, float opacity, int start, int end);

    void setFontSize(float fontSize, int start, int end);

    void setFontFamily(String font, boolean bold, boolean italic, FontManager fontManager, int start, int end);

    void setUnderline(int start, int end);

    void setTextStyle(boolean bold, boolean italic, int start, int end);

    /** align is "left", "right", "center" or "justify". */
    void setAlign(String align, boolean isRtl, int start, int end);

    /** @return The render blocks marked on this text, in text order. */
    FormatRenderBlock[] getRenderBlocks();

    /** Marks [start, end) as one block that is rendered from the given text. */
    FormatRenderBlock createRenderBlock(CharSequence text, int start, int end);

    /**
     * A part of the text that is rendered on its own (e.g. one entry of a rolling text); it is kept
     * on the text as a span.
     */
    class FormatRenderBlock {
        /**
         * Kept apart from the range, so a block can be drawn from text other than the characters
         * it marks.
         */
        private final CharSequence text;
        private final int start;
        private final int end;

        /**
         * Plain holder: the constructor checks no ranges, so an end below start yields a negative
         * length.
         */
        public FormatRenderBlock(CharSequence text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }

        public CharSequence getText() {
            return text;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        /**
         * The range is half-open, so a block over [4, 10) has length 6; this counts the marked
         * range, not the length of text.
         */
        public int length() {
            return end - start;
        }
    }
}
