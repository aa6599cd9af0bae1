package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

class SliceGeneratorVP extends SliceGeneratorV implements ISliceGenerator {
    public SliceGeneratorVP() {
    }

    @Override
    public void generate(TextSlice slice, int startPos, float startOffset) {
        float sliceSize = slicePixelSize / scale.y;

        slice.textStart = startPos;
        slice.textEnd = totalLayout.getLineCount();
        // A startPos equal to the line count, where the pipeline starts, means the first slice. It
        // is placed so that the bottom of the text lines up with the bottom of the slice.
        slice.textOffsetY = startPos != totalLayout.getLineCount() ? startOffset : -textTotalHeight + sliceSize;
        slice.scale = scale;

        slice
                .layout = totalLayout;

        slice.nextTextOffset = slice.textOffsetY + sliceSize;
        slice.nextTextStart = startPos + 1;
        // Once the next offset passes one slice height, content is used up. The boundary is where
        // the top of the text sits.
        if (slice.nextTextOffset > sliceSize) {
            slice.nextTextStart = -1;
            slice.contentPixelBoundary = (int) Math.ceil(slice.textOffsetY * scale.y);
        } else {
            slice.contentPixelBoundary = slicePixelSize;
        }
    }

    @Override
    public void setTerminated() {
        terminated = true;
    }

}
