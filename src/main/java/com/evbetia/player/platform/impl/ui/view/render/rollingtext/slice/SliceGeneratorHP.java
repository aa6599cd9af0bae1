/*
 * Places render blocks right to left for a positive horizontal scroll. It starts at the slice's
 * right edge, startOffset + sliceSize, walks backward from startPos, and puts each block just left
 * of the previous one until a block reaches the left edge. It then records where the next slice
 * resumes, or -1 after block 0.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import com.evbetia.player.util.TimeStatCounter;

import java.util.ArrayList;
import java.util.List;

class SliceGeneratorHP extends SliceGeneratorH implements ISliceGenerator {
    public SliceGeneratorHP() {
    }

    @Override
    public void generate(TextSlice slice, int startPos, float startOffset) {
        if (isTrace)
            sliceStats.generateTime.start();

        float currentSliceOffset = startOffset + sliceSize;
        // A position past the last block, such as the character-based initial position
        // SlicePipeline passes, is clamped to the last block.
        int normalizedStartPos = startPos >= renderBlocks.size() ? renderBlocks.size() - 1 : startPos;

        List<TextRenderBlock> sliceRenderBlocks = new ArrayList<>(2);
        List<Float> sliceRenderBlockOffsets = new ArrayList<>(2);

        for (int curBlock = normalizedStartPos; curBlock >= 0; --curBlock) {
            TextRenderBlock renderBlock = renderBlocks.get(curBlock);
            if (terminated) return;
            renderBlock.initLayout();

            currentSliceOffset -= renderBlock.getBlockWidth();

            sliceRenderBlockOffsets.add(currentSliceOffset);
            sliceRenderBlocks.add(renderBlock);

            if (currentSliceOffset <= 0) {
                break;
            }
        }

        slice.contentPixelBoundary = slicePixelSize;
        if (sliceRenderBlocks.size() > 0) {
            slice.renderBlockOffsets = sliceRenderBlockOffsets;
            slice.renderBlocks = sliceRenderBlocks;

            TextRenderBlock lastBlock = sliceRenderBlocks.get(sliceRenderBlocks.size() - 1);
            float lastBlockOffset = sliceRenderBlockOffsets.get(sliceRenderBlocks.size() - 1);
            // The block crosses the left edge. The next call starts at nextTextOffset + sliceSize
            // - width, which is this offset plus sliceSize. Example: width 80 at -20 gives 60, so
            // the block sits at 80 and shows its remaining 20 units.
            if (lastBlockOffset < 0) {
                slice.nextTextOffset = lastBlockOffset + lastBlock.getBlockWidth();
                slice.nextTextStart = lastBlock.getBlockIndex();
            } else {
                // The loop either ran past block 0, which makes nextTextStart -1 (the end), or
                // ended exactly at 0. The boundary is where content begins on the left, e.g. 37.5
                // at scale 2 gives 75.
                slice.nextTextOffset = 0;
                slice.nextTextStart = lastBlock.getBlockIndex() - 1;
                slice.contentPixelBoundary = (int) Math.floor(lastBlockOffset * scale.x);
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
