/*
 * Draws rolling text by painting every slice directly onto the frame canvas on each frame, instead
 * of caching slices in bitmaps. Slices need no preparation, so each rendering slice and each slice
 * added by the pipeline is marked prepared at once, and onDestroy has nothing to release.
 * drawFrame shifts the canvas once by the scroll offset. drawSlice then places each slice in its
 * own clipped strip relative to that shift. The canvas reference is dropped after each painted
 * frame, so setCanvas must come before every drawFrame that gets past updateOffset.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.evbetia.player.platform.impl.ui.view.render.ICanvasRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.RenderLog;

public class RollingTextDrawRenderer extends RollingTextRendererBase implements ICanvasRenderer
{
    /**
     * Set through setCanvas and set back to null at the end of each painted frame.
     */
    public Canvas  canvas;

    public RollingTextDrawRenderer(CharSequence text, float viewTargetWidth, float viewTargetHeight, boolean isHorizontal,
                                   boolean isPositiveDirection, float speed) {
        super(text, viewTargetWidth, viewTargetHeight, isHorizontal, isPositiveDirection, speed);
    }

    @Override
    public void onInitialize()
    {
        // There is nothing to render ahead of time, so all current slices are ready immediately.
        for (int i = 0; i < renderingSliceCount; ++i) {
            TextSlice slice = renderingSlices.get(i);
            slice.setPrepared(true);
        }
    }

    @Override
    public void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices)
    {
        switchedSlices.addedSlice.setPrepared(true);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void drawFrame(long elapsedMillis) throws Exception {
        // When the offset is unchanged, this returns before anything is drawn and keeps the canvas
        // reference.
        if(!updateOffset(elapsedMillis)) return;

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

        // This translate is applied once per frame and not undone here, so the strip positions in
        // drawSlice are measured from the scrolled origin.
        canvas.translate(drawOffsetX, drawOffsetY);
        drawSlices();

        // Dropping the reference means a later frame cannot draw until setCanvas supplies a canvas
        // again.
        canvas = null;
    }

    @Override
    public void drawSlice(TextSlice slice, int slicePipelineIndex, int sliceSize)
    {
        // Paired with the restore at the end, which undoes this slice's translate and clip, so the
        // next slice starts again from the frame's offset origin.
        canvas.save();
        if (isHorizontal) {
            // Strip start = (index - 1 when moving in the positive direction, else index) *
            // sliceSize. With sliceSize 150 and index 0 in the positive direction, the strip
            // begins at -150, one strip before the offset origin.
            canvas.translate((!isPositiveDirection? slicePipelineIndex : slicePipelineIndex - 1)* sliceSize, 0);
            // The clip set so far is narrowed to this slice's strip; the
            // restore at the end of this method undoes it.
            canvas.clipRect(0, 0, sliceSize, canvas.getHeight());

            if(!drawDebugSliceMark) {
                slice.draw(canvas);
            } else {
                // The inner save/restore keeps anything slice.draw changes away from the debug
                // marks drawn after it.
                if(drawDebugSliceMark) canvas.save();
                slice.draw(canvas);
                if(drawDebugSliceMark) canvas.restore();

                // Cancels the frame's vertical offset, so the debug bar and label sit at the
                // bottom edge of the canvas.
                canvas.translate(0, -drawOffsetY);
                int colorIndex = Math.abs(slicePipelineIndex);
                int color = RenderLog.debugcolors[colorIndex % RenderLog.debugcolors.length] + colorIndex * 10;
                markPaint.setColor(color);
                canvas.drawRect(0, canvas.getHeight() - 10, sliceSize, canvas.getHeight(), markPaint);
                canvas.drawText("p[" + slicePipelineIndex + "]" + " s[" + slice.getSliceIndex() + "]", 0, canvas.getHeight() - 20, markPaint);
            }

        } else {
            // Vertical counterpart: the strip spans the full canvas width and one slice of height.
            canvas.translate(0, (!isPositiveDirection? slicePipelineIndex : slicePipelineIndex - 1)* sliceSize);
            canvas.clipRect(0, 0, canvas.getWidth(), sliceSize);

            if(!drawDebugSliceMark) {
                slice.draw(canvas);
            } else {
                if(drawDebugSliceMark) canvas.save();
                slice.draw(canvas);
                if(drawDebugSliceMark) canvas.restore();

                // Cancels the frame's horizontal offset, so the debug marker sits at the left edge
                // of the canvas.
                canvas.translate(-drawOffsetX, 0);
                int colorIndex = Math.abs(slicePipelineIndex);
                int color = RenderLog.debugcolors[colorIndex % RenderLog.debugcolors.length] + colorIndex * 10;
                markPaint.setColor(color);
                markPaint.setAlpha(150);
                canvas.drawRect(0, 0, 30, sliceSize, markPaint);
                markPaint.setColor(0xff000000);
                canvas.drawText("p[" + slicePipelineIndex + "]", 2, 20, markPaint);
                canvas.drawText("s[" + slice.getSliceIndex() + "]", 2, 40, markPaint);
            }
        }
        canvas.restore();
    }
}
