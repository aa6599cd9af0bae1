/*
 * The pipeline must be used in this order: construct it, call init, call generateInitialSlices,
 * then call switchPipelineSlice on each scroll step. Slices are produced by the SliceGenerator
 * from each previous slice's nextTextStart and nextTextOffset, and kept in generatedSlices. When
 * one reports the end, addNext appends trailing empty slices and sets allSlicesIndexed, and from
 * then on generateNext cycles through the stored slices. pipelineSlices is the window being drawn,
 * and readers copy it under its own lock.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice;

import android.graphics.PointF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.evbetia.player.util.CircularArray;

import java.util.LinkedList;
import java.util.List;

/**
 * For fluent scroll we rotate slices through a circular pipeline.
 * Content slices are generated on the fly until all of them are indexed;
 * after that the already generated slices are reused in rotation.
 */
public class SlicePipeline {
    /**
     * Filled in by switchPipelineSlice with the slice that entered the window and the one that
     * left it.
     */
    public static class SwitchedSlices {
        public TextSlice addedSlice;
        public TextSlice removedSlice;
    }

    public PointF scale;

    /**
     * Each slice's sliceIndex equals its position here, because addNext and createEmptySlice set
     * it from the size just before adding.
     */
    public List<TextSlice> generatedSlices;
    public int slicePixelSize;
    public CircularArray<TextSlice> pipelineSlices;

    public boolean allSlicesIndexed = false;

    public CharSequence text;
    public TextPaint textPaint;

    public SliceGenerator sliceGenerator;

    public int textInitialPos;
    public int viewPixelWidth;
    public int viewPixelHeight;

    public boolean isHorizontal;
    public volatile boolean terminated = false;

    public boolean isPositiveDirection;

    public int viewPixelSize;

    public SlicePipeline(boolean isHorizontal, boolean isPositiveDirection) {
        generatedSlices = new LinkedList<>();

        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;

        sliceGenerator = new SliceGenerator(isHorizontal, isPositiveDirection);
    }

    public void init(Layout totalLayout, TextPaint textPaint, int slicePixelSize, PointF scale, int viewPixelWidth, int viewPixelHeight) {
        terminated = false;

        if(scale.x <= 0.0001 || scale.y <= 0.00001) {
            scale.x = 1;
            scale.y = 1;
            Log.e(getClass().getSimpleName(), "invalid scale set " + scale + ", using 1.0");
        }

        text = totalLayout.getText();
        this.slicePixelSize = slicePixelSize;
        this.scale = scale;
        this.viewPixelWidth = viewPixelWidth;
        this.viewPixelHeight = viewPixelHeight;
        viewPixelSize = isHorizontal ? viewPixelWidth: viewPixelHeight;
        textInitialPos = isHorizontal ? (isPositiveDirection ? text.length() - 1 : 0) : (isPositiveDirection ? totalLayout.getLineCount() : 0);
        this.textPaint = textPaint;

        if (!terminated)
            sliceGenerator.init(totalLayout, slicePixelSize, scale, textPaint);
    }

    public void generateInitialSlices() {
        if (terminated) return;
        clearGeneratedSlices();
        allSlicesIndexed = false;

        if (text.length() == 0)
            text = " ";
        TextSlice currentSlice = allocateSlice();

        sliceGenerator.generate(currentSlice, textInitialPos, 0);
        currentSlice.isFirstContent = true;
        addNext(currentSlice);

        int offScreen = slicePixelSize * 2;
        int currentPixelOffset = slicePixelSize;

        // Covers the view plus two off-screen slices. Example: slicePixelSize 512 and view 1080
        // run while the offset is below 2104, so 4 more slices are made, 5 in total.
        while (!allSlicesIndexed && currentPixelOffset - viewPixelSize < offScreen) {
            if (terminated) return;

            TextSlice nextSlice = generateNext(currentSlice);
            addNext(nextSlice);

            currentSlice = nextSlice;

            currentPixelOffset += slicePixelSize;
        }

        // Pads with empty slices so the window always spans the view plus two slices, even if the
        // text was short.
        while (generatedSlices.size() * slicePixelSize < offScreen + viewPixelSize) {
            if (terminated) return;
            generatedSlices.add(createEmptySlice());
        }

        // Readers synchronize on this array, so getPipelineSlices, getRenderingSlices and
        // switchPipelineSlice require this step to have completed.
        pipelineSlices = new CircularArray<>(generatedSlices.size());
        for (int curSlice = 0; curSlice < generatedSlices.size(); ++curSlice) {
            if (terminated) return;

            currentSlice = generatedSlices.get(curSlice);
            pipelineSlices.addLast(currentSlice);
        }
    }

    public final TextSlice createEmptySlice() {
        TextSlice emptySlice = allocateSlice();
        emptySlice.isEmpty = true;

        // A zero-width empty layout, so an empty slice draws nothing.
        emptySlice.layout = new StaticLayout("", textPaint, 0, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        emptySlice.scale = scale;
        emptySlice.sliceIndex = generatedSlices.size();
        return emptySlice;
    }

    public final void clearGeneratedSlices() {
        int slicesToDeallocate = generatedSlices.size();
        for (int curSlice = 0; curSlice < slicesToDeallocate; ++curSlice) {
            deallocateSlice(generatedSlices.get(curSlice));
        }

        generatedSlices.clear();
    }

    public final void deallocateSlice(TextSlice slice) {
        slice.clear();
    }

    public final TextSlice allocateSlice() {
        TextSlice slice = new TextSlice();
        return slice;
    }

    public void getPipelineSlices(CircularArray<TextSlice> slices) {
        synchronized (pipelineSlices) {
            pipelineSlices.copy(slices);
        }
    }


    public CircularArray<TextSlice> getRenderingSlices() {
        synchronized (pipelineSlices) {
            CircularArray<TextSlice> renderingSlices = new CircularArray<>(pipelineSlices.size());
            pipelineSlices.copy(renderingSlices);
            return renderingSlices;
        }
    }

    /**
     * The last slice in the window decides the next one, which is added at the end while the first
     * slice is removed.
     */
    public void switchPipelineSlice(SwitchedSlices switchedSlices) {
        if (terminated) return;

        TextSlice lastSlice = pipelineSlices.getLast();

        TextSlice nextSlice = generateNext(lastSlice);
        addNext(nextSlice);

        // The two are the same only when cycling wraps back onto a single stored slice, and in
        // that case nothing rotates.
        if (nextSlice != lastSlice) {
            synchronized (pipelineSlices) {
                switchedSlices.addedSlice = nextSlice;
                switchedSlices.addedSlice.prepared = false;
                switchedSlices.removedSlice = pipelineSlices.popFirstAddLast(nextSlice);
                switchedSlices.removedSlice.prepared = false;
            }

            onPrepareSlice(switchedSlices);
        }
    }

    /**
     * Runs outside the lock after each rotation. Here it only marks the added slice as prepared.
     */
    public void onPrepareSlice(SwitchedSlices switchedSlices) {
        switchedSlices.addedSlice.prepared = true;
    }

    /**
     * After indexing this returns at once, so reused slices passed in by switchPipelineSlice are
     * not appended a second time.
     */
    public final void addNext(TextSlice nextSlice) {
        if (allSlicesIndexed) return;
        nextSlice.sliceIndex = generatedSlices.size();

        generatedSlices.add(nextSlice);
        // The -1 end marker is replaced with 0, and trailing empty slices create a gap before the
        // text repeats. Example: 512-pixel slices and a 1080-pixel view add 5 empty slices to
        // cover 2104 pixels.
        if (nextSlice.nextTextStart < 0) {
            nextSlice.nextTextStart = 0;
            nextSlice.nextTextOffset = 0;
            allSlicesIndexed = true;
            nextSlice.isLastContent = true;

            int pixelEmptyGen = slicePixelSize * 2 + viewPixelSize;
            int currentEmptyPixelOffset = 0;

            while (currentEmptyPixelOffset < pixelEmptyGen) {
                generatedSlices.add(createEmptySlice());

                currentEmptyPixelOffset += slicePixelSize;
            }
        }
    }

    /**
     * Before indexing ends, this builds a fresh slice from lastSlice's next fields. After that, it
     * returns the stored slice following lastSlice, wrapping from the end back to index 0.
     */
    public final TextSlice generateNext(TextSlice lastSlice) {
        if (!allSlicesIndexed) {
            TextSlice nextSlice = allocateSlice();

            sliceGenerator.generate(nextSlice, lastSlice.nextTextStart, lastSlice.nextTextOffset);

            return nextSlice;
        } else {
            int nextSliceIndex = lastSlice.sliceIndex + 1;
            if (nextSliceIndex >= generatedSlices.size()) nextSliceIndex = 0;

            return generatedSlices.get(nextSliceIndex);
        }
    }

    public int getSlicePixelSize() {
        return slicePixelSize;
    }

    /**
     * Also stops the generator, so a running generate returns early between blocks.
     */
    public void setTerminated() {
        terminated = true;
        if (sliceGenerator != null)
            sliceGenerator.setTerminated();
    }

}
