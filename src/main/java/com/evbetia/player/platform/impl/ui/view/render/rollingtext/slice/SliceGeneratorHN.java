/*
 * Lays render blocks left to right for a negative horizontal scroll. It starts with block startPos
 * at startOffset and keeps adding blocks until the next block would begin at or beyond sliceSize.
 * It then records in the slice where the following slice must resume, or -1 once the last block
 * has been fully placed.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

class SliceGeneratorHN extends SliceGeneratorH implements ISliceGenerator {
    public SliceGeneratorHN() {
    }

    @Override
    public void generate(TextSlice slice, int startPos, float startOffset) {
        if (isTrace)
            sliceStats.generateTime.start();
        float currentSliceOffset = startOffset;
        List<TextRenderBlock> sliceRenderBlocks = new ArrayList<>(2);
        List<Float> sliceRenderBlockOffsets = new ArrayList<>(2);
        // A block that starts inside the slice is kept even if it runs past the end. Example:
        // sliceSize 100, startOffset -30, widths 80 and 60 gives offsets -30 and 50, then the loop
        // stops at 110.
        for (int curBlock = startPos; curBlock < renderBlocks.size() && currentSliceOffset < sliceSize; ++curBlock) {
            TextRenderBlock renderBlock = renderBlocks.get(curBlock);
            if (terminated) return;
            renderBlock.initLayout();

            sliceRenderBlockOffsets.add(currentSliceOffset);
            sliceRenderBlocks.add(renderBlock);

            currentSliceOffset += renderBlock.getBlockWidth();
        }

        slice.contentPixelBoundary = slicePixelSize;
        if (sliceRenderBlocks.size() > 0) {
            slice.renderBlockOffsets = sliceRenderBlockOffsets;
            slice.renderBlocks = sliceRenderBlocks;

            TextRenderBlock lastBlock = sliceRenderBlocks.get(sliceRenderBlocks.size() - 1);
            float lastBlockOffset = sliceRenderBlockOffsets.get(sliceRenderBlocks.size() - 1);
            // The last block is cut, so the next slice restarts with the same block shifted left
            // by one slice. In the example, 50 + 60 > 100 gives nextTextOffset -50 and
            // nextTextStart 1.
            if (lastBlockOffset + lastBlock.getBlockWidth() > sliceSize) {
                slice.nextTextOffset = lastBlockOffset - sliceSize;
                slice.nextTextStart = lastBlock.getBlockIndex();
            } else {
                slice.nextTextOffset = 0;
                slice.nextTextStart = lastBlock.getBlockIndex() + 1;
                // The final block ends inside this slice, so -1 marks the end, and the boundary is
                // the pixel where content stops, rounded up.
                if (slice.nextTextStart == renderBlocks.size()) {
                    slice.nextTextStart = -1;
                    slice.contentPixelBoundary = (int) Math.ceil((lastBlockOffset + lastBlock.getBlockWidth()) * scale.x);
                }
            }
        } else {
            slice.nextTextStart = -1;
        }

        slice.totalBaseline = totalBaseline;
        slice.scale = scale;

        if (isTrace) {
            sliceStats.generateTime.end();
            TimeStatCounter.TimeStatsData timeStats = sliceStats.generateTime.getStats();
            if (timeStats != null) {
                System.out.println("slice generate max " + timeStats.getMaxMs());
            }
        }
    }

    @Override
    public void setTerminated() {
        terminated = true;
    }
}
