/*
 * Shared setup for the horizontal generators. init splits the total layout's text into render
 * blocks: one per FormatRenderBlock span when the text is an IFormattedString or a Spannable,
 * otherwise a single block with the whole text. The subclasses' generate then walks renderBlocks
 * in order and builds each block's layout only when a slice first reaches it. Blocks come from a
 * reusable pool, and the volatile terminated flag lets another thread stop a running generate.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;

public abstract class SliceGeneratorH implements ISliceGenerator {
    public static final String TAG = "SliceGeneratorHN";
    /**
     * Set this before a generator is constructed, because sliceStats is only created in the
     * constructor while generate reads it whenever isTrace is true.
     */
    public static boolean isTrace = false;

    public ArrayList<TextRenderBlock> renderBlocks;
    public ArrayList<TextRenderBlock> allocatedBlocks;

    public Layout totalLayout;
    public PointF scale;
    public TextPaint textPaint;
    public int slicePixelSize;
    public CharSequence text;
    /**
     * Slice length in layout units, for example a slicePixelSize of 512 at scale.x 2 gives 256.
     */
    public float sliceSize;
    public int totalBaseline;

    public volatile boolean terminated = false;

    public SliceStats sliceStats = null;

    public static class SliceStats {
        public TimeStatCounter generateTime = new TimeStatCounter();
    }

    public SliceGeneratorH() {
        renderBlocks = new ArrayList<>();
        allocatedBlocks = new ArrayList<>();

        if (isTrace) {
            sliceStats = new SliceStats();
        }
    }

    /**
     * Grows the pool as needed, then clears the first blocksCount blocks and lists them in
     * renderBlocks with indices 0 to blocksCount-1. For example, a pool of 5 asked for 2 keeps all
     * 5 but exposes only the first 2.
     */
    public final void allocateBlocks(int blocksCount) {
        if (allocatedBlocks.size() < blocksCount) {
            for (int curBlock = allocatedBlocks.size(); curBlock < blocksCount; curBlock++) {
                allocatedBlocks.add(new TextRenderBlock());
            }
        }

        for (int curBlock = 0; curBlock < blocksCount; curBlock++) {
            allocatedBlocks.get(curBlock).clear();
        }

        renderBlocks.clear();
        for (int curBlock = 0; curBlock < blocksCount; curBlock++) {
            TextRenderBlock renderBlock = allocatedBlocks.get(curBlock);
            renderBlock.setBlockIndex(curBlock);
            renderBlocks.add(renderBlock);
        }

    }

    @Override
    public void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint) {
        // Reset so that a stop from a previous run does not cut short generation for the new text.
        terminated = false;

        text = totalLayout.getText();

        this.scale = scale;
        this.slicePixelSize = slicePixelSize;
        sliceSize = slicePixelSize / scale.x;
        this.textPaint = textPaint;
        this.totalLayout = totalLayout;
        totalBaseline = totalLayout.getLineBaseline(0);

        IFormattedString.FormatRenderBlock[] renderFormatBlocks = null;
        // IFormattedString is checked first. A plain Spannable is still split by its
        // FormatRenderBlock spans, but an error is logged for it.
        if (text instanceof IFormattedString) {
            IFormattedString content = (IFormattedString) text;
            renderFormatBlocks = content.getRenderBlocks();
        } else if (text instanceof Spannable) {
            AppContext.logger().error(this, "FormattedText should be used instead of spannable", new RuntimeException("FormattedText should be used instead of spannable"));
            Spannable content = (Spannable) text;
            renderFormatBlocks = content.getSpans(0, content.length(), IFormattedString.FormatRenderBlock.class);
        }

        if (renderFormatBlocks != null && renderFormatBlocks.length > 0) {
            allocateBlocks(renderFormatBlocks.length);

            for (int curBlock = 0; curBlock < renderBlocks.size(); curBlock++) {
                IFormattedString.FormatRenderBlock blockSpan = renderFormatBlocks[curBlock];
                TextRenderBlock renderBlock = renderBlocks.get(curBlock);

                renderBlock.setText(blockSpan.getText(), textPaint);
            }
        } else {
            // Used when there are no spans or zero of them, so there is always at least one block.
            allocateBlocks(1);
            TextRenderBlock renderBlock = renderBlocks.get(0);

            renderBlock.setText(text, textPaint);
        }
    }

}
