/*
 * Each vertical negative slice shows the whole total layout moved up by one more slice height. The
 * fields it uses are inherited from SliceGeneratorV.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

class SliceGeneratorVN extends SliceGeneratorV implements ISliceGenerator {
    public SliceGeneratorVN() {
    }

    @Override
    public void generate(TextSlice slice, int startPos, float startOffset) {
        float sliceSize = slicePixelSize / scale.y;

        slice.textStart = startPos;
        slice.textEnd = totalLayout.getLineCount();
        slice.textOffsetY = startOffset;
        slice.scale = scale;

        slice
                .layout = totalLayout;

        // Example: sliceSize 100 and text height 250 gives slices at 0, -100 and -200. The third
        // slice's next offset, -300, is below -250, so it ends with a boundary of 50 at scale 1.
        slice.nextTextOffset = startOffset - sliceSize;
        slice.nextTextStart = startPos + 1;
        if (slice.nextTextOffset < -textTotalHeight) {
            slice.nextTextStart = -1;
            slice.contentPixelBoundary = (int) Math.ceil((startOffset + textTotalHeight) * scale.y);
        } else {
            slice.contentPixelBoundary = slicePixelSize;
        }
    }

    @Override
    public void setTerminated() {
        terminated = true;
    }
}
