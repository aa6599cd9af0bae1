/*
 * Picks one of four slice generators from the scroll axis and direction when constructed, and
 * passes init, generate and setTerminated straight to it. Callers such as SlicePipeline can then
 * use one object for any direction.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.TextPaint;

public class SliceGenerator implements ISliceGenerator {
    public ISliceGenerator sliceGenerator;

    public boolean isHorizontal;
    public boolean isPositiveDirection;

    public SliceGenerator(boolean isHorizontal, boolean isPositiveDirection) {
        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;
        // The delegate is chosen only here: horizontal negative uses SliceGeneratorHN, horizontal
        // positive uses SliceGeneratorHP, and vertical uses VN or VP in the same way. Changing the
        // public flags later does not replace it.
        if (isHorizontal) {
            if (!isPositiveDirection) sliceGenerator = new SliceGeneratorHN();
            else sliceGenerator = new SliceGeneratorHP();
        } else {
            if (!isPositiveDirection) sliceGenerator = new SliceGeneratorVN();
            else sliceGenerator = new SliceGeneratorVP();
        }
    }

    @Override
    public void init(Layout totalLayout, int slicePixelSize, PointF scale, TextPaint textPaint) {
        sliceGenerator.init(totalLayout, slicePixelSize, scale, textPaint);
    }

    @Override
    public void generate(TextSlice slice, int startPos, float startOffset) {
        sliceGenerator.generate(slice, startPos, startOffset);
    }

    public ISliceGenerator getSliceGenerator() {
        return sliceGenerator;
    }

    public boolean isHorizontal() {
        return isHorizontal;
    }


    public boolean isPositiveDirection() {
        return isPositiveDirection;
    }

    @Override
    public void setTerminated() {
        sliceGenerator.setTerminated();
    }
}
