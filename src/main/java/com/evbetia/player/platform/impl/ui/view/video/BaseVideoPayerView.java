/*
 * Abstract SurfaceView base for video playback that keeps the video's pixel size, an optional
 * cover bitmap and aspect-ratio flags, and sizes itself from them. Setting a cover or calling
 * hintVideoSize updates mVideoWidth and mVideoHeight and requests layout, so onMeasure then fits
 * the view to that shape. setMonitorParams picks a position-monitor delay and frame count, either
 * from a per-device table or from the caller. No playback happens here; the state fields and the
 * stored MediaPlayer listeners are public for subclasses to use.
 */
package com.evbetia.player.platform.impl.ui.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseVideoPayerView
        extends SurfaceView
        implements IVideoPlayerView {

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    // device name -> {monitor delay ms, monitor frame count}
    public static final Map<String, int[]> AUTO_MONITOR_PARAMS = new HashMap<>();

    static {
        // Keys must be lowercase because lookups use the lowercased deviceName.
        AUTO_MONITOR_PARAMS.put("mxq", new int[]{300, 10});
        AUTO_MONITOR_PARAMS.put("x96", new int[]{300, 10});
    }

    /**
     * These defaults match what auto mode assigns to a device missing from the table.
     */
    public int posMonitorFrames = 1;
    public int posMonitorDelay = 30;

    /**
     * Dereferenced during construction, so AppContext must already hold player info when the view
     * is created.
     */
    public final String deviceName = AppContext.getInstance().getPlayerInfo().getDeviceName().toLowerCase();
    public final ILogger logger = AppContext.logger();
    /**
     * Must stay declared after logger, since field initializers run in order and isTrace reads
     * logger.
     */
    public final boolean isTraceEnabled = isTrace();

    public boolean keepAspectRatio = true;

    public Drawable transitionDrawable = null;

    public int mCurrentState = STATE_IDLE;
    public int mTargetState = STATE_IDLE;

    /**
     * When true, onMeasure keeps the parent's size and skips aspect fitting even if
     * keepAspectRatio is set.
     */
    public boolean forceMeasureByLayout = false;

    public MediaPlayer.OnPreparedListener mOnPreparedListener;
    public MediaPlayer.OnCompletionListener mOnCompletionListener;
    public MediaPlayer.OnErrorListener mOnErrorListener;
    public MediaPlayer.OnInfoListener mOnInfoListener;
    public OnCoverRemoveListener onCoverRemoveListener;

    public Bitmap coverBitmap;

    public int mVideoWidth;
    public int mVideoHeight;

    public BaseVideoPayerView(Context context) {
        super(context);
    }

    public BaseVideoPayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseVideoPayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each listener setter only stores the reference, replacing any earlier one; null clears it.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }


    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public OnCoverRemoveListener getOnCoverRemoveListener() {
        return onCoverRemoveListener;
    }

    public void setOnCoverRemoveListener(OnCoverRemoveListener onCoverRemoveListener) {
        this.onCoverRemoveListener = onCoverRemoveListener;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Compares by reference, so passing the same bitmap again does nothing; a new bitmap redraws
     * and adopts its size as the video size, while null clears the cover but keeps the last size.
     */
    public void setCover(Bitmap bitmap) {
        if (isTrace())
            logTrace("setCover " + bitmap);

        if (coverBitmap != bitmap) {
            coverBitmap = bitmap;
            invalidate();

            if (coverBitmap != null)
                hintVideoSize(coverBitmap.getWidth(), coverBitmap.getHeight());
        }
    }

    /**
     * Requests layout only when the size changes, which leads to onMeasure refitting the view.
     */
    public void hintVideoSize(int width, int height) {
        if (mVideoWidth != width || mVideoHeight != height) {
            mVideoWidth = width;
            mVideoHeight = height;
            requestLayout();
        }
    }

    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public boolean isForceMeasureByLayout() {
        return forceMeasureByLayout;
    }

    public void setForceMeasureByLayout(boolean forceMeasureByLayout) {
        this.forceMeasureByLayout = forceMeasureByLayout;
    }

    public Drawable getTransitionDrawable() {
        return transitionDrawable;
    }

    @Override
    public void setTransitionDrawable(Drawable drawable) {
        if (isTrace())
            logTrace("setTransitionDrawable " + drawable);

        transitionDrawable = drawable;
    }

    /**
     * In auto mode "mxq" yields 300 ms and 10 frames, and an unknown device falls back to 30 ms
     * and 1 frame; in manual mode the arguments are copied without range checks.
     */
    @Override
    public void setMonitorParams(boolean isAuto, int delayMs, int frameCount) {
        if (isAuto) {
            int[] queryResult = AUTO_MONITOR_PARAMS.get(deviceName);
            if (queryResult == null) {
                posMonitorDelay = 30;
                posMonitorFrames = 1;
            } else {
                posMonitorDelay = queryResult[0];
                posMonitorFrames = queryResult[1];
            }
            if (isDebug())
                logDebug("PositionMonitor auto " + (queryResult == null ? "standard" : "custom") + " (" + deviceName + ") params");
        } else {
            posMonitorDelay = delayMs;
            posMonitorFrames = frameCount;
            if (isDebug())
                logDebug("PositionMonitor manual params");
        }
        if (isDebug())
            logDebug("PositionMonitor effective params delay=" + posMonitorDelay + " count=" + posMonitorFrames);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the video size only for an unspecified spec, otherwise the size
        // the parent offers.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        if (!forceMeasureByLayout && mVideoWidth > 0 && mVideoHeight > 0 && keepAspectRatio) {

            // Cross-multiplying compares aspect ratios without division; equal ratios leave both
            // sizes unchanged.
            if (mVideoWidth * height > mVideoHeight * width) {
                // Video wider than the box: 1920x1080 in 1000x1000 gives 1000*1080/1920 = 562.5,
                // truncated to 562, so the result is 1000x562.
                int h = (int) ((float) width * mVideoHeight / mVideoWidth);
                // Only shrinks, so the view never exceeds the size the parent allowed.
                if (h < height)
                    height = h;
            }
            else if (mVideoWidth * height < mVideoHeight * width) {
                int w = (int) ((float) height * mVideoWidth / mVideoHeight);
                if (w < width)
                    width = w;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * A non-null logName is bracketed in front, so name "main" turns "setCover" into "[main]
     * setCover"; the default empty name gives the prefix "[] ".
     */
    public void logTrace(String text) {
        String value;
        if (logName != null)
            value = "[" + logName + "] " + text;
        else value = text;
        logger.trace(this, value);
    }

    public boolean isTrace() {
        return logger.isTrace(this);
    }

    public void logDebug(String text) {
        String value;
        if (logName != null)
            value = "[" + logName + "] " + text;
        else value = text;
        logger.debug(this, value);
    }

    public boolean isDebug() {
        return logger.isDebug(this);
    }

    public String logName = "";
}
