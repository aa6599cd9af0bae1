/*
 * Holds one piece of text and its paint, and builds a StaticLayout for it the first time
 * initLayout is called, at the text's measured single-line width. Blocks wider than 16384 units
 * that lay out as one left-to-right line are also split into sub-layouts. draw then paints only
 * the sub-layouts that cross the canvas clip. clear resets the text and layouts so the pool in
 * SliceGeneratorH can reuse the block.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextRenderBlock {
    public CharSequence blockText;

    public Layout blockLayout;
    public TextPaint blockPaint;
    public int layoutBaseline;
    public float blockWidth;
    public int blockIndex;
    public boolean layoutInitialized = false;

    /**
     * Width limit above which a block is split; it also sets roughly how wide each piece is.
     */
    public final int subblockPixelSize = 16 * 1024;
    public LayoutEntry[] blockSubLayout;

    public void clear() {
        blockLayout = null;
        blockText = null;
        blockSubLayout = null;
        layoutInitialized = false;
    }

    /**
     * One piece of a split block: its layout, its x position from the block's start, and its
     * measured width.
     */
    public static class LayoutEntry {
        public final Layout layout;
        public final float x;
        public final float width;

        public LayoutEntry(Layout layout, float x, float width) {
            this.x = x;
            this.width = width;
            this.layout = layout;
        }
    }

    public void setText(CharSequence text, TextPaint textPaint) {
        blockText = text;
        this.blockPaint = textPaint;
    }

    /**
     * Every translate is undone afterwards, so the caller's canvas is left unchanged.
     */
    public void draw(float renderOffsetX, float renderOffsetY, Canvas canvas) {
        if (blockSubLayout == null) {
            canvas.translate(renderOffsetX, renderOffsetY);
            blockLayout.draw(canvas);
            canvas.translate(-renderOffsetX, -renderOffsetY);
        } else {
            canvas.translate(0, renderOffsetY);
            Rect clipBounds = canvas.getClipBounds();

            for (LayoutEntry layout : blockSubLayout) {
                float renderSubblockOffsetX = renderOffsetX + layout.x;
                // The clip is read after the vertical translate, and x is compared untranslated.
                // Example: offset -20000, entry x 0 and width 16500 end at -3500, left of a clip
                // starting at 0, so that piece is skipped.
                if (renderSubblockOffsetX + layout.width < clipBounds.left|| renderSubblockOffsetX > clipBounds.right)
                    continue;
                canvas.translate(renderSubblockOffsetX, 0);
                layout.layout.draw(canvas);
                canvas.translate(-renderSubblockOffsetX, 0);
            }
            canvas.translate(0, -renderOffsetY);
        }
    }

    public void initLayout() {
        if (!layoutInitialized) {
            // The layout is made exactly as wide as the measured text, rounded up, so the text
            // stays on one line and blockWidth gives the space the slice generators reserve for
            // it.
            blockWidth = Layout.getDesiredWidth(blockText, blockPaint);
            blockLayout = new StaticLayout(blockText, blockPaint, (int)Math.ceil(blockWidth), null, 1, 0, false);
            layoutBaseline = blockLayout.getLineBaseline(0);
            layoutInitialized = true;

            // very wide single-line left-to-right text is split into several narrower layouts
            if(blockWidth > subblockPixelSize && blockLayout.getLineCount() == 1 && blockLayout.getParagraphDirection(0) == Layout.DIR_LEFT_TO_RIGHT) {
                // blockLayout is still built and kept even when sub-layouts take over drawing.
                initSubLayout(blockText, blockWidth);
            }
        }
    }

    public final void initSubLayout(CharSequence text, float blockWidth) {
        // The piece count is the width divided by 16384, rounded down, so a width of 40000 gives
        // 2. Text is split by characters, not width: 3001 characters give 1500 and 1501. Each
        // piece's x is the sum of the previous widths.
        int halvesCount = (int) (blockWidth / subblockPixelSize);
        if(halvesCount > 0) {
            int halvesSize = text.length() / halvesCount;
            blockSubLayout = new LayoutEntry[halvesCount];

            float xOffset = 0;
            for(int i = 0; i < halvesCount - 1; ++i) {
                blockSubLayout[i] = createSubLayout(text, blockPaint, xOffset, i * halvesSize, halvesSize);
                xOffset = blockSubLayout[i].x + blockSubLayout[i].width;
            }
            blockSubLayout[halvesCount - 1] = createSubLayout(text, blockPaint, xOffset, (halvesCount - 1) * halvesSize, text.length() - (halvesCount - 1) * halvesSize);
        }
    }

    /**
     * Measures the characters from start to start + count and lays them out at that width, rounded
     * up.
     */
    public static LayoutEntry createSubLayout(CharSequence text, TextPaint blockPaint, float xOffset, int start, int count) {
        float subWidth = Layout.getDesiredWidth(text, start, start + count, blockPaint);
        Layout subLayout = new StaticLayout(text, start, start + count, blockPaint, (int)Math.ceil(subWidth), null, 1, 0, false);

        return new LayoutEntry(subLayout, xOffset, subWidth);
    }

    public CharSequence getBlockText() {
        return blockText;
    }

    public Layout getBlockLayout() {
        return blockLayout;
    }

    public int getLayoutBaseline() {
        return layoutBaseline;
    }

    public float getBlockWidth() {
        return blockWidth;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public boolean isLayoutInitialized() {
        return layoutInitialized;
    }

    public TextPaint getBlockPaint() {
        return blockPaint;
    }

    public void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }
}
