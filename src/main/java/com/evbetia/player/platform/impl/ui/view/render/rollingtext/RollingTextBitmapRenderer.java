/*
 * Draws rolling text by rendering each text slice once into its own off-screen bitmap, then
 * copying those bitmaps at shifted positions onto the frame canvas. The base class supplies the
 * list of rendering slices, their count and size, and the scroll offsets. This class owns one ARGB
 * bitmap and one canvas per slot. Each slice records its slot index through setData. When the
 * pipeline swaps one slice out, the incoming slice is redrawn into the freed slot instead of
 * getting a new bitmap. drawFrame paints only when updateOffset returns true.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.SystemClock;

import com.evbetia.player.platform.impl.ui.view.opengl.GlException;
import com.evbetia.player.platform.impl.ui.view.render.ICanvasRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.RenderLog;

public class RollingTextBitmapRenderer extends RollingTextRendererBase implements ICanvasRenderer
{
    /**
     * Target set through setCanvas; drawFrame and every drawSlice call paint onto it.
     */
    public Canvas  canvas;
    /**
     * Filtering and anti-aliasing smooth the slice bitmaps when they are drawn under the slight
     * scale in drawFrame.
     */
    public Paint   bitmapPaint = new android.graphics.Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * One bitmap and one canvas per slot, both of length renderingSliceCount, found through the
     * slot index each slice stores in its data.
     */
    public Bitmap[]    sliceBitmaps;
    public Canvas[]    sliceCanvas;

    public Paint       bmpMarkPaint;

    public RollingTextBitmapRenderer(CharSequence text,
                                     float viewTargetWidth, float viewTargetHeight, boolean isHorizontal,
                                     boolean isPositiveDirection, float speed) {
        super(text, viewTargetWidth, viewTargetHeight, isHorizontal, isPositiveDirection, speed);

        if (drawDebugSliceMark) {
            bmpMarkPaint = new Paint();
        }
        bitmapPaint.setAntiAlias(true);
    }

    @Override
    public void onInitialize() {

        sliceBitmaps = new Bitmap[renderingSliceCount];
        sliceCanvas = new Canvas[renderingSliceCount];

        for (int i = 0; i < renderingSliceCount; ++i) {
            // Each slot costs sliceWidth * sliceHeight * 4 bytes; for example, 512 by 100 gives
            // 204,800 bytes.
            sliceBitmaps[i] = Bitmap.createBitmap(sliceWidth, sliceHeight, Bitmap.Config.ARGB_8888);
            sliceCanvas[i] = new Canvas(sliceBitmaps[i]);

            TextSlice slice = renderingSlices.get(i);
            prepareSliceBitmap(slice, i);
        }
    }

    @Override
    public void onResetOnCycleRestart() throws GlException {
        // A cycle restart must begin with slice 0 at the head of the pipeline; any other state is
        // treated as a broken invariant.
        if (renderingSlices.get(0).getSliceIndex() != 0) throw new RuntimeException("expected first slice on cycle restart");

        // Every slot is redrawn because every slot now holds a different slice.
        for (int i = 0; i < renderingSliceCount; ++i) {
            TextSlice slice = renderingSlices.get(i);
            prepareSliceBitmap(slice, i);
        }
    }

    @Override
    public void onDestroy() {
        // The null guard lets onDestroy run before onInitialize, or twice, without failing.
        if (sliceBitmaps != null) {
            for (int i = 0; i < sliceBitmaps.length; ++i) {
                sliceBitmaps[i].recycle();
            }
        }

        sliceBitmaps = null;
        sliceCanvas = null;
    }

    public final void prepareSliceBitmap(TextSlice slice, int bitmapIndex /* slot index */)
    {
        SystemClock.elapsedRealtime();
        // Stores the slot on the slice so renderSliceH, renderSliceV and onPrepareSlice can find
        // its bitmap later.
        slice.setData(bitmapIndex /* slot index */);

        Bitmap bitmap = sliceBitmaps[bitmapIndex];
        Canvas canvas = sliceCanvas[bitmapIndex];

        // The slot bitmap is reused, so it is cleared to fully transparent first; otherwise the
        // previous slice's glyphs would stay under the new ones.
        bitmap.eraseColor(0x00000000);

        if(drawDebugSliceMark) {
            bmpMarkPaint.setColor(0xff000000);
            canvas.drawLine(0, 0, 10, canvas.getHeight(), bmpMarkPaint);
        }

        // save/restore keeps any transform or clip applied by the slice from carrying into the
        // next preparation on this reused canvas.
        canvas.save();
        slice.draw(canvas);
        canvas.restore();

        slice.setPrepared(true);
    }

    @Override
    public void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices)
    {
        if(switchedSlices.removedSlice == null) throw new RuntimeException("no slice to remove, shouldn't happen");
        // The added slice takes over the removed slice's slot, so the number of bitmaps stays
        // fixed. For example, if the removed slice held slot 2, the new text is drawn into
        // sliceBitmaps[2]. That is why a removed slice is required above.
        prepareSliceBitmap(switchedSlices.addedSlice, switchedSlices.removedSlice.getData());
    }

    @Override
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void drawFrame(long elapsedMillis) throws Exception {
        // When the offset has not moved, the canvas is left untouched.
        if(!updateOffset(elapsedMillis)) return;

        // SRC mode replaces pixels instead of blending, so the whole canvas becomes fully
        // transparent before the slices are drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

        canvas.save();
        {
            canvas.scale(1.00001f, 1.00001f);
            drawSlices();
        }
        canvas.restore();
    }

    @Override
    public void drawSlice(TextSlice slice, int slicePipelineIndex, int sliceSize)
    {
        if (isHorizontal) {

            if(!drawDebugSliceMark) {
                renderSliceH(slice, slicePipelineIndex, sliceSize);
            } else {
                renderSliceH(slice, slicePipelineIndex, sliceSize);

                canvas.save();
                // Uses the same x formula as renderSliceH, so the debug marks line up with the
                // slice bitmap they label.
                canvas.translate(drawOffsetX + (!isPositiveDirection? slicePipelineIndex : slicePipelineIndex - 1)* sliceSize, 0);
                int colorIndex = Math.abs(slicePipelineIndex);
                // The palette is chosen by the absolute pipeline index, so negative indices also
                // map to a valid entry.
                int color = RenderLog.debugcolors[colorIndex % RenderLog.debugcolors.length] + colorIndex * 10;
                markPaint.setColor(color);
                canvas.drawRect(0, canvas.getHeight() - 10, sliceSize, canvas.getHeight(), markPaint);
                canvas.drawText("p[" + slicePipelineIndex + "]" + " b[" + slice.getData() + "]" + " s[" + slice.getSliceIndex() + "]", 0, canvas.getHeight() - 20, markPaint);
                canvas.restore();
            }
        } else {

            if(!drawDebugSliceMark) {
                renderSliceV(slice, slicePipelineIndex, sliceSize);
            } else {
                renderSliceV(slice, slicePipelineIndex, sliceSize);

                canvas.save();
                canvas.translate(0, drawOffsetY + (!isPositiveDirection? slicePipelineIndex : slicePipelineIndex - 1)* sliceSize);
                int colorIndex = Math.abs(slicePipelineIndex);
                int color = RenderLog.debugcolors[colorIndex % RenderLog.debugcolors.length] + colorIndex * 10;
                markPaint.setColor(color);
                markPaint.setAlpha(150);
                canvas.drawRect(0, 0, 30, sliceSize, markPaint);
                markPaint.setColor(0xff000000);
                canvas.drawText("p[" + slicePipelineIndex + "]", 2, 20, markPaint);
                canvas.drawText("s[" + slice.getSliceIndex() + "]", 2, 40, markPaint);
                canvas.restore();
            }
        }
    }

    public final void renderSliceH(TextSlice slice, int slicePipelineIndex, int sliceSize)
    {
        // x = drawOffsetX + (index - 1 when moving in the positive direction, else index) *
        // sliceSize. With sliceSize 200 and index 2, that is drawOffsetX + 200 for the positive
        // direction and drawOffsetX + 400 otherwise. y stays at drawOffsetY.
        canvas.drawBitmap(sliceBitmaps[slice.getData()],drawOffsetX + (!isPositiveDirection? slicePipelineIndex : slicePipelineIndex - 1)* sliceSize,drawOffsetY, bitmapPaint);
    }

    public final void renderSliceV(TextSlice slice, int slicePipelineIndex, int sliceSize)
    {
        // Vertical counterpart of renderSliceH: the same index formula, applied to y instead of x.
        canvas.drawBitmap(sliceBitmaps[slice.getData()],drawOffsetX,drawOffsetY + (!isPositiveDirection? slicePipelineIndex : slicePipelineIndex - 1)* sliceSize, bitmapPaint);
    }
}
