/*
 * Draws a debug overlay on each frame. When a play clock exists, the overlay shows a colored
 * status dot, a clock label and a detail line; it always shows the last action passed to
 * setAction. The render thread calls onDrawFrame, while setAction, pause and resume may come from
 * other threads, hence the volatile fields. setCanvas must supply a canvas before anything is
 * drawn, and destroy drops it again.
 */
package com.evbetia.player.app;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.PlaySyncClock;
import com.evbetia.player.app.conf.PlaySyncRtDebugData;
import com.evbetia.player.platform.impl.ui.view.render.ICanvasRenderer;

/**
 * Runtime debug overlay of the player: the play sync clock state and the last debug action
 * reported through RtDebug, drawn on each frame.
 */
public class RtDebugRenderer implements ICanvasRenderer, RtDebugHandler {

    private static final float TEXT_SIZE = 24f;

    private final IAndroidAppContext appContext;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Volatile because setAction may run on another thread than the one that draws. It starts
     * empty, so the last line draws nothing until an action arrives.
     */
    private volatile String action = "";
    /**
     * Volatile for the same reason; while it is true, onDrawFrame returns without drawing or
     * clearing.
     */
    private volatile boolean paused;
    private Canvas canvas;

    public RtDebugRenderer(IAndroidAppContext appContext) {
        this.appContext = appContext;
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TEXT_SIZE);
    }

    @Override
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public void initialize(int pixelWidth, int pixelHeight) {
    }

    @Override
    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    @Override
    public void onDrawFrame(long frameNanoTime) {
        // Read once into a local so that a destroy on another thread cannot null it between the
        // check and the drawing.
        Canvas c = canvas;
        if (c == null || paused) {
            return;
        }
        // Clears the whole canvas to transparent, so earlier frames do not show beneath the new
        // text.
        c.drawColor(0, PorterDuff.Mode.CLEAR);
        PlaySyncClock playClock = appContext.getPlayClock();
        long localNow = System.currentTimeMillis();
        // Without a play clock, both times are the local time and only the action line is drawn.
        long clockNow = playClock != null ? playClock.getTime() : localNow;
        // Baseline of the first line is 24 + 8 = 32. Each line adds 32, so with a clock the action
        // line lands at y = 96, and without one at y = 32.
        float y = TEXT_SIZE + 8;
        if (playClock != null) {
            PlaySyncRtDebugData data = PlaySyncRtDebugData.getDebugRenderData(clockNow, localNow, playClock);
            indicatorPaint.setColor(data.indicatorColor);
            // The dot has radius 12 and its center at (20, 24), beside the first line of text. The
            // label starts at x = 40, clear of the dot.
            c.drawCircle(8 + TEXT_SIZE / 2, y - TEXT_SIZE / 3, TEXT_SIZE / 2, indicatorPaint);
            c.drawText(data.clockLabel, 16 + TEXT_SIZE, y, textPaint);
            y += TEXT_SIZE + 8;
            c.drawText(data.detailText, 8, y, textPaint);
            y += TEXT_SIZE + 8;
        }
        c.drawText(action, 8, y, textPaint);
    }

    @Override
    public void destroy() {
        canvas = null;
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }
}
