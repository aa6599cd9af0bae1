/*
 * Scrolls a text across a view, horizontally or vertically and in either direction, by laying it
 * out once and cutting it into fixed-size slices held by a SlicePipeline. Each frame, updateOffset
 * advances a pixel offset from the frame time and drawSlices draws the slices that overlap the
 * view through subclass hooks. A background SliceSwitcherThread advances the pipeline on request
 * once the leading slice has scrolled out. When the last content slice has passed, the cycle
 * restarts, and any staged text update is applied then by rebuilding through initialize. initLock
 * keeps initialize and destroy apart from drawing; updateLock serializes text updates.
 */
package com.evbetia.player.platform.impl.ui.view.render.rollingtext;

import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.evbetia.player.platform.impl.ui.view.render.IRenderer;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.SlicePipeline;
import com.evbetia.player.platform.impl.ui.view.render.rollingtext.slice.TextSlice;
import com.evbetia.player.platform.impl.ui.view.render.util.TimeDeltaAverage;
import com.evbetia.player.util.CircularArray;
import com.evbetia.player.util.LongStatCounter;
import com.evbetia.player.util.TimeStatCounter;

import java.util.concurrent.locks.ReentrantLock;

public abstract class RollingTextRendererBase implements IRenderer.ITextRenderer {
    public TextPaint textPaint;
    public final float targetViewWidth;
    public final float targetViewHeight;
    public final boolean isHorizontal;
    public final boolean isPositiveDirection;
    public final float speed;

    /**
     * Volatile because the draw thread reads it without a lock in updateOffset; it is false while
     * initialize rebuilds state.
     */
    public volatile boolean initialized = false;
    /**
     * Starts true, so nothing moves until resume is called.
     */
    public volatile boolean paused = true;

    public Layout totalLayout;
    public float totalTextHeight;

    /**
     * View extent along the scroll axis in pixels; a slice starting beyond it is outside the view.
     */
    public int maxRenderOffset;
    /**
     * Pixel position of slice 0 along the scroll axis. In the negative direction slice i starts at
     * renderOffset + i * size; in the positive direction it ends at renderOffset - i * size.
     */
    public float renderOffset;
    public float speedPixelPerSec;

    public CharSequence text;
    public PointF scale = new PointF(1,1);

    public CircularArray<TextSlice> renderingSlices;
    public int renderingSliceCount;

    public int lastRenderIdx;
    /**
     * Slice index for which a switch was last requested; -1 after a reset so the first switch is
     * not suppressed.
     */
    public int lastNofifyIdx;

    public static final boolean isTrace = false;

    public final int DEFAULT_SLICE_SIZE = 512;

    /**
     * Averages frame deltas over a window of 120 samples.
     */
    public TimeDeltaAverage frameAverage = new TimeDeltaAverage(120);

    public int pixelWidth;
    public int pixelHeight;
    public int sliceWidth;
    public int sliceHeight;

    public SlicePipeline slicePipeline;

    /*frac pixel offsets*/
    public float drawOffsetX = 0;
    /**
     * Fractional draw offsets: initialize centers the text on y in horizontal mode, and
     * updateOffset copies renderOffset into the scrolling axis.
     */
    public float drawOffsetY = 0;

    public SliceSwitcherThread sliceSwitcherThread;

    public RollingTextRendererBase(CharSequence text, float targetViewWidth, float targetViewHeight,
                                      boolean isHorizontal,
                                      boolean isPositiveDirection,
                                      float speed) {
        this.targetViewWidth = targetViewWidth;
        this.targetViewHeight = targetViewHeight;
        this.text = text;
        this.isHorizontal = isHorizontal;
        this.isPositiveDirection = isPositiveDirection;
        this.speed = speed;

        textPaint = new TextPaint();
        textPaint.setSubpixelText(true);
        textPaint.setHinting(Paint.HINTING_ON);
        textPaint.setLinearText(true);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(28);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Set by restartCycle when an update is staged; while it is set updateOffset refuses to move
     * until performUpdate clears it.
     */
    public volatile boolean isPendingUpdateCycleRestart = false;
    public volatile CharSequence pendingUpdateText;
    public volatile boolean isPendingUpdate = false;

    /**
     * initialize takes initLock and then updateLock. Both locks are reentrant, so performUpdate
     * can call initialize while already holding updateLock.
     */
    public ReentrantLock initLock = new ReentrantLock(false);
    public ReentrantLock updateLock = new ReentrantLock(false);
    public boolean drawDebugSliceMark = false;
    public Paint markPaint;

    {
        if ( drawDebugSliceMark ) {
            markPaint = new Paint();
        }
    }

    public TimeStatCounter createCounter;
    public TimeStatCounter totalCounter;
    public TimeStatCounter measureCounter;
    public TimeStatCounter drawCounter;

    public TimeStatCounter drawLockStat = new TimeStatCounter();
    public LongStatCounter drawLockFailStat = new LongStatCounter();

    public SlicePipeline.SwitchedSlices switchedSlices = new SlicePipeline.SwitchedSlices();

    /**
     * Rebuilds the layout, speed, offsets and slices for a pixel size, then starts the switcher
     * thread if needed. If interrupted while waiting for a lock, it returns with initialized still
     * false, so drawing stays disabled.
     */
    public void initialize(int pixelWidth, int pixelHeight){
        initialized = false;
        try {
            initLock.lockInterruptibly();
        } catch ( InterruptedException e ){
            return;
        }
        try {
            updateLock.lockInterruptibly();
        } catch ( InterruptedException e ){
            initLock.unlock();
            return;
        }

        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;

        isPendingUpdateCycleRestart = false;
        try {
            this.pixelWidth = pixelWidth;
            this.pixelHeight = pixelHeight;
            this.lastRenderIdx = 0;
            this.lastNofifyIdx = -1;

            drawOffsetX = 0;
            drawOffsetY = 0;

            // Pixels per view unit. For example, pixelWidth 1920 over targetViewWidth 960 gives 2.
            scale.x = pixelWidth / targetViewWidth;
            scale.y = pixelHeight / targetViewHeight;

            long s1 = SystemClock.elapsedRealtime();

            // Maps the speed setting to pixels per second. Speed 50 gives 50 / (10 + 2) * 60 =
            // 250. Speed 0 yields 0, because 100 / 0 is infinite in float.
            speedPixelPerSec = speed / (10.0f + 100.0f / speed) * 60; /* magic factor to recalculate 1..100 speed */
            /* magic limit to keep rolling at high speed */
            if ( speedPixelPerSec > 1024.0f ) {
                speedPixelPerSec = 1024.0f;
            }

            this.frameAverage.clear();

            int sliceSize;
            if ( isHorizontal ) {
                if ( !isPositiveDirection ) {
                    // The text enters from the far edge. With zero speed it stays at 0, so it is
                    // shown in place instead of sitting off-screen.
                    this.renderOffset = speedPixelPerSec != 0 ? pixelWidth : 0;
                    this.speedPixelPerSec = -this.speedPixelPerSec  * this.scale.x;
                } else {
                    this.renderOffset = 0;
                    this.speedPixelPerSec = this.speedPixelPerSec * this.scale.x;
                }

                this.maxRenderOffset = pixelWidth;

                totalLayout = new StaticLayout(this.text, textPaint, 1073741823,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

                s1 = SystemClock.elapsedRealtime();

                totalTextHeight = totalLayout.getHeight() * this.scale.y;

                // Centers the line vertically. For example, pixelHeight 100 and text height 60
                // give 20.
                drawOffsetY = Math.round((pixelHeight - totalTextHeight) / 2);

                // A slice is never taller than the view, even if the scaled text is.
                sliceHeight = Math.min(pixelHeight, (int)Math.ceil(totalTextHeight));
                sliceSize = calcSliceSize((int)Math.ceil(totalLayout.getLineWidth(0)));
                sliceWidth = sliceSize;
            } else {
                if ( !isPositiveDirection ) {
                    this.renderOffset = speedPixelPerSec != 0 ? pixelHeight : 0;
                    this.speedPixelPerSec = -this.speedPixelPerSec  * this.scale.y;
                } else {
                    this.renderOffset = 0;
                    this.speedPixelPerSec = this.speedPixelPerSec * this.scale.y;
                }

                this.maxRenderOffset = pixelHeight;

                // Vertical mode wraps at the view width in unscaled units, because the layout is
                // drawn scaled by scale.
                totalLayout = new StaticLayout(this.text, textPaint, (int)Math.floor(pixelWidth / this.scale.x),
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

                s1 = SystemClock.elapsedRealtime();

                totalTextHeight = totalLayout.getHeight() * this.scale.y;

                sliceSize = this.calcSliceSize((int)Math.ceil(totalTextHeight));

                sliceHeight = sliceSize;
                sliceWidth = pixelWidth;
            }

            // The pipeline is created once and reused on later reinitializations; its prepare
            // callback goes through prepareSliceOnSwitch so subclasses can intercept it.
            if ( slicePipeline == null ) {
                slicePipeline = new SlicePipeline(isHorizontal, isPositiveDirection) {
                    @Override public void onPrepareSlice(SlicePipeline.SwitchedSlices si) {
                        RollingTextRendererBase.this.prepareSliceOnSwitch(si);
                    }
                };
            }

            slicePipeline.init(totalLayout, textPaint, sliceSize, this.scale, pixelWidth, pixelHeight);
            slicePipeline.generateInitialSlices();
            renderingSlices = slicePipeline.getRenderingSlices();
            renderingSliceCount = renderingSlices.size();

            // A switcher thread is started only when none exists or the previous one was stopped.
            if ( sliceSwitcherThread == null || sliceSwitcherThread.isFinished() ){
                sliceSwitcherThread = new SliceSwitcherThread();
                sliceSwitcherThread.start();
            }

            // The subclass hook runs with both locks held and before initialized becomes true, so
            // no frame is drawn against half-built state.
            onInitialize();
            initialized = true;
        } finally {
            initLock.unlock();
            updateLock.unlock();
        }
    }

    /**
     * Returns 512 for sizes above 256. Otherwise it quadruples from 32 until the size is reached,
     * so the result is 32, 128 or 512. For example, 100 gives 128 and 200 gives 512.
     */
    public final int calcSliceSize(int textHeight) {
        if ( textHeight > DEFAULT_SLICE_SIZE / 2 ) {
            return DEFAULT_SLICE_SIZE;
        }

        int out = 32;
        while ( out < textHeight ) {
            out <<= 2;
        }

        return out;
    }

    /**
     * The pipeline is marked terminated before waiting for initLock and again once it is held. The
     * switcher thread is asked to stop but is not joined.
     */
    public void destroy(){
        initialized = false;

        if ( slicePipeline != null) {
            slicePipeline.setTerminated();
        }

        initLock.lock();

        if ( slicePipeline != null) {
            slicePipeline.setTerminated();
        }

        if (sliceSwitcherThread != null) {
            sliceSwitcherThread.stop();
            sliceSwitcherThread = null;
        }

        onDestroy();

        initLock.unlock();
    }

    /**
     * While initialized, the text is only staged and applied at the next cycle restart; otherwise
     * it is stored for the next initialize.
     */
    public void updateText(CharSequence text) {
        updateLock.lock();

        if ( initialized ) {
            pendingUpdateText = text;
            isPendingUpdate = true;
        } else {
            this.text = text;
        }

        updateLock.unlock();
    }

    /**
     * Owns its own Thread and performs one pipeline switch per request, holding switchSync for the
     * duration of the switch.
     */
    public class SliceSwitcherThread implements Runnable {
        public Thread switcherThread;
        public Object switchSync = new Object();
        public boolean stopped;
        /** Set by invokePipelineSwitch, so a request made while no wait runs is not lost. */
        public boolean switchRequested;

        public TimeStatCounter switchStat;
        public TimeStatCounter.TimeStatsData stats;

        SliceSwitcherThread(){
            this.stopped = false;
            this.switcherThread = new Thread(this, "RollingTextSliceSwitcher");
        }

        @Override
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                onSwitcherThreadInit();

                while (true) {
                    if ( stopped || Thread.currentThread().isInterrupted() ) {
                        break;
                    }

                    synchronized (switchSync) {
                        try {
                            // The switch itself runs while holding switchSync. This means
                            // invokePipelineSwitch blocks until a running switch ends; its
                            // request waits in switchRequested until this loop comes round.
                            while ( !switchRequested && !this.stopped ) {
                                switchSync.wait();
                            }
                            // Several requests made during one switch collapse into a single
                            // following switch.
                            switchRequested = false;

                            if ( this.stopped ) {
                                break;
                            }

                            if( Thread.currentThread().isInterrupted() ){
                                break;
                            }
                        }catch (InterruptedException e){
                            // An interrupt during the wait is treated the same as stop, so
                            // isFinished reports true.
                            this.stopped = true;
                            break;
                        }

                        // May call performUpdate, and through it initialize, on this thread when a
                        // cycle restart with an update is pending.
                        if ( slicePipeline != null ) {
                            switchPipelineSlices(switchedSlices);
                        }
                    }
                }

                onSwitcherThreadExit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void invokePipelineSwitch() {
            synchronized (switchSync) {
                switchRequested = true;
                switchSync.notify();
            }
        }

        /**
         * Returns once no switch is running, because a switch holds switchSync; the idle wait
         * releases it.
         */
        public void waitForIdle() {
            synchronized (switchSync) {}
        }

        public void start() {
            // Priority 3 is below Thread.NORM_PRIORITY.
            switcherThread.setPriority(3);
            switcherThread.start();
        }

        /**
         * notify wakes the idle wait, and interrupt ends other blocking calls. This does not wait
         * for the thread to exit; join does.
         */
        public void stop() {
            synchronized (switchSync) {
                this.stopped = true;
                switcherThread.interrupt();
                switchSync.notify();
            }
        }

        public void join() {
            try {
                switcherThread.join();
            } catch ( InterruptedException e ){
                switcherThread.interrupt();
            }
        }

        public boolean isFinished(){
            synchronized (switchSync) {
                return this.stopped;
            }
        }
    }

    public abstract void onInitialize();

    public abstract void onDestroy();

    public void onSwitcherThreadInit() {}

    public void onSwitcherThreadExit() {}

    public abstract void onPrepareSlice(SlicePipeline.SwitchedSlices switchedSlices);

    /**
     * Called back by the pipeline through the anonymous subclass created in initialize.
     */
    public void prepareSliceOnSwitch(SlicePipeline.SwitchedSlices switchedSlices) {
        onPrepareSlice(switchedSlices);
    }

    /**
     * When a restart with a staged update is pending, the text is rebuilt instead of advancing the
     * pipeline.
     */
    public final void switchPipelineSlices(SlicePipeline.SwitchedSlices switchedSlices) {
        if(isPendingUpdate && isPendingUpdateCycleRestart) {
            performUpdate();
        } else {
            slicePipeline.switchPipelineSlice(switchedSlices);
        }
    }

    public void onResetOnCycleRestart() throws Exception {}
    public void onUpdatePerformed() {}

    /**
     * Called from drawSlices on the draw thread once the last content has passed. It resets the
     * offset to the starting edge. A staged update is handed to the switcher thread; otherwise the
     * pipeline is advanced synchronously until slice 0 holds the first content.
     */
    public final void restartCycle() throws Exception {
        this.renderOffset = isHorizontal
                ? (isPositiveDirection ? 0 : pixelWidth)
                : (isPositiveDirection ? 0 : pixelHeight);
        this.lastRenderIdx = 0;
        this.lastNofifyIdx = -1;

        if(isPendingUpdate) {
            isPendingUpdateCycleRestart = true;
            sliceSwitcherThread.invokePipelineSwitch();
        } else {
            slicePipeline.getPipelineSlices(renderingSlices);

            while(!renderingSlices.get(0).isFirstContent()) {
                slicePipeline.switchPipelineSlice(switchedSlices);
                slicePipeline.getPipelineSlices(renderingSlices);
            }

            onResetOnCycleRestart();
        }
    }

    /**
     * Applies the staged text. When initialized, it rebuilds through initialize and then calls
     * onUpdatePerformed. Both pending flags are cleared either way.
     */
    public void performUpdate() {
        updateLock.lock();

        if ( initialized ){
            isPendingUpdate = false;

            // A null update is treated as empty text. Only a cycle restart calls this, and the
            // rebuild is what rewinds the pipeline to the start, so equal text is rebuilt too.
            if( pendingUpdateText == null ) {
                pendingUpdateText = "";
            }

            if( !text.equals(pendingUpdateText) || isPendingUpdateCycleRestart ){
                text = pendingUpdateText;
                initialize(pixelWidth, pixelHeight);
                onUpdatePerformed();
            }
        } else {
            text = pendingUpdateText;
        }

        isPendingUpdateCycleRestart = false;
        isPendingUpdate = false;

        updateLock.unlock();
    }

    /**
     * Returns true when the offset moved and the draw offset was updated. It returns false when
     * not initialized, paused, waiting on a restart, given a negative frame delta, or when a
     * visible slice is not yet prepared.
     */
    public boolean updateOffset(long frameNanoTime) {
        if ( !initialized || paused || isPendingUpdateCycleRestart ){
            return false;
        }

        long frameTimeDelta = frameAverage.getFrameDelta(frameNanoTime);

        if ( frameTimeDelta < 0 ) {
            return false;
        }

        slicePipeline.getPipelineSlices(renderingSlices);

        TextSlice slice = renderingSlices.get(0);

        int newRenderedIdx = slice.getSliceIndex();
        // The pipeline advanced, so the old slice 1 is now slice 0; the offset shifts by one slice
        // to keep content in place. Negative example: -600 + 512 = -88, which was slice 1's start.
        if ( newRenderedIdx != this.lastRenderIdx){

            int renderedPX = slicePipeline.getSlicePixelSize();

            if ( !isPositiveDirection ) {
                if(this.renderOffset + renderedPX > 0){
                    Log.d(this.getClass().getSimpleName(), "unexpected positive offset",
                            new Exception("unexpected positive offset" + (this.renderOffset + renderedPX)));
                }
                this.renderOffset += renderedPX;
            } else {
                if(this.renderOffset < 0){
                    Log.d(this.getClass().getSimpleName(), "unexpected negative offset",
                            new Exception("unexpected negative offset" + this.renderOffset));
                }
                this.renderOffset -= renderedPX;
            }

            this.lastRenderIdx = renderingSlices.get(0).getSliceIndex();
        }

        // Nanoseconds to seconds. For example, 250 px/s over a 16,666,667 ns frame moves about
        // 4.17 px.
        float deltaOffset = this.speedPixelPerSec * frameTimeDelta / 1000000000;
        this.renderOffset += deltaOffset;

        boolean isReady = true;
        int textureSize = slicePipeline.getSlicePixelSize();

        // Only slices overlapping [0, maxRenderOffset) are checked. The loop skips slices ending
        // at or before 0 and stops after the first slice starting at or beyond the far edge.
        if (!isPositiveDirection) {
            for (int i = 0; i < renderingSlices.size(); ++i) {
                if ( this.renderOffset + (i + 1) * textureSize <= 0.0f ) {
                    continue;
                }

                TextSlice textSlice = renderingSlices.get(i);

                if (!textSlice.isPrepared()) {
                    isReady = false;
                    break;
                }

                if ( this.renderOffset + textureSize * i >= this.maxRenderOffset ) {
                    break;
                }
            }
        } else {
            // Mirror of the loop above: slices extend toward smaller positions, and the loop stops
            // once a slice reaches 0.
            for (int i = 0; i < renderingSlices.size(); ++i) {
                //skip too early slices
                if ( this.renderOffset - (i + 1) * textureSize >= this.maxRenderOffset ) {
                    continue;
                } else {
                    TextSlice textSlice = renderingSlices.get(i);

                    if (!textSlice.isPrepared()) {
                        isReady = false;
                        break;
                    } else if ( this.renderOffset - textureSize * i <= 0.0f ) {
                        break;
                    }
                }
            }
        }

        if (!isReady) {
            //if slice is not displayed we are not moving - revert deltaOffset
            this.renderOffset  -= deltaOffset;
            return false;
        }

        if(isHorizontal) {
            drawOffsetX = this.renderOffset;
        } else {
            drawOffsetY = this.renderOffset;
        }

        return true;
    }

    @Override
    public void onDrawFrame(long frameNanoTime) throws Exception {
        // tryLock makes the frame be skipped and counted, instead of blocking the render thread
        // while initialize or destroy runs.
        if( !initLock.tryLock() ){
            drawLockFailStat.add(1);
            return;
        }

        if( !initialized ) {
            initLock.unlock();
            return;
        }

        try {
            drawFrame(frameNanoTime);
        } finally {
            initLock.unlock();
        }
    }

    public abstract void drawFrame(long frameNanoTime) throws Exception;

    /**
     * Draws prepared slices that overlap the view, passing i in the negative direction and -i in
     * the positive, so the sign tells which way slices extend. Unprepared slices are skipped.
     */
    public void drawSlices() throws Exception {
        int textureSize = slicePipeline.getSlicePixelSize();

        if ( !isPositiveDirection ) {
            for (int i = 0; i < renderingSlices.size(); ++i) {
                if ( this.renderOffset + (i + 1) * textureSize < 0.0f ) {
                    /*too early*/
                    continue;
                }

                TextSlice slice = renderingSlices.get(i);

                if ( slice.isPrepared() ) {
                    drawSlice(slice, i, textureSize);
                }

                if ( this.renderOffset + textureSize * i > this.maxRenderOffset ) {
                    /*too late*/
                    break;
                }
            }
        } else {
            for (int i = 0; i < renderingSlices.size(); ++i) {
                if ( this.renderOffset - (i + 1) * textureSize > this.maxRenderOffset ) {
                    /*too early*/
                    continue;
                }

                TextSlice slice = renderingSlices.get(i);

                if ( slice.isPrepared() ) {
                    drawSlice(slice, -i, textureSize);
                }

                if ( this.renderOffset - textureSize * i < 0.0f ) {
                    /*too late*/
                    break;
                }
            }
        }

        //regular slice switch
        TextSlice slice = renderingSlices.get(0);
        // renderOffset < -textureSize means slice 0 ends before 0; the positive case means it lies
        // wholly beyond the far edge. lastNofifyIdx limits this to one request per slice index
        // until updateOffset records the switch.
        if(!slice.isLastContent()){
            if(this.lastRenderIdx != this.lastNofifyIdx
                    && ((!isPositiveDirection && renderOffset < -textureSize)
                        || (isPositiveDirection && renderOffset > maxRenderOffset + textureSize))) {
                this.lastNofifyIdx = this.lastRenderIdx;
                sliceSwitcherThread.invokePipelineSwitch();
            }
        } else {
            // Restarts once the content's end, given by getContentPixelBoundary, has left the
            // view. Negative: renderOffset + boundary < 0. Positive: renderOffset - size +
            // boundary > maxRenderOffset.
            if(    (!isPositiveDirection && slice.getContentPixelBoundary() < -renderOffset) //for negative direction
                || (isPositiveDirection && renderOffset - textureSize + slice.getContentPixelBoundary() > maxRenderOffset)){
                restartCycle();
            }
        }
    }

    /**
     * index is signed as described in drawSlices; textureSize is the pipeline's slice pixel size.
     */
    public abstract void drawSlice(TextSlice slice, int index, int textureSize) throws Exception;
}
