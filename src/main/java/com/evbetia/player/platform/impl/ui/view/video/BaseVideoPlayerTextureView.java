/*
 * Abstract TextureView base for video playback that holds the video size, cover bitmap,
 * aspect-ratio flags and position-monitor settings, and measures itself from them. It registers
 * itself as its own SurfaceTextureListener at construction; setCover and hintVideoSize update the
 * video size and request layout, after which onMeasure fits the view to the video's shape. The
 * size-changed and frame-updated texture callbacks do nothing here, so a concrete subclass must
 * supply onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
 */
package com.evbetia.player.platform.impl.ui.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.TextureView;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ILogger;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseVideoPlayerTextureView
        extends TextureView
        implements IVideoPlayerView, TextureView.SurfaceTextureListener {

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

    public boolean forceMeasureByLayout = false;

    public MediaPlayer.OnPreparedListener mOnPreparedListener;
    public MediaPlayer.OnCompletionListener mOnCompletionListener;
    public MediaPlayer.OnErrorListener mOnErrorListener;
    public MediaPlayer.OnInfoListener mOnInfoListener;
    public OnCoverRemoveListener onCoverRemoveListener;

    public Bitmap coverBitmap;

    public int mVideoWidth;
    public int mVideoHeight;


    public String logName = "";

    public BaseVideoPlayerTextureView(Context context) {
        super(context);
        // Every instance built through this constructor receives texture callbacks without further
        // setup.
        init();
    }

    /**
     * Declared final, so subclasses cannot change what the constructor runs here.
     */
    public final void init() {
        this.setSurfaceTextureListener(this);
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
     * Compares by reference, so the same bitmap again does nothing; a new bitmap redraws and
     * adopts its size as the video size, while null clears the cover but keeps the last size.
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
     * Auto mode reads the lowercased device's table entry, falling back to 30 ms and 1 frame for
     * an unknown name; manual mode copies the arguments as given, and the effective values are
     * logged on every call.
     */
    @Override
    public void setMonitorParams(boolean isAuto, int delayMs, int frameCount) {
        if (isAuto) {
            int[] queryResult = AUTO_MONITOR_PARAMS.get(deviceName);
            posMonitorDelay = queryResult == null ? 30 : queryResult[0];
            posMonitorFrames = queryResult != null ? queryResult[1] : 1;
        } else {
            posMonitorDelay = delayMs;
            posMonitorFrames = frameCount;
        }
        logDebug("PositionMonitor effective params delay=" + posMonitorDelay + " count=" + posMonitorFrames);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

        // Fitting needs a known video size in both dimensions; zero in either leaves the
        // parent-derived size.
        if (!forceMeasureByLayout && mVideoWidth > 0 && mVideoHeight > 0 && keepAspectRatio) {

            // Cross-multiplying compares aspect ratios without division; equal ratios leave both
            // sizes unchanged.
            if (mVideoWidth * height > mVideoHeight * width) {
                // Height is replaced outright: 1920x1080 in 1000x1000 gives 1000*1080/1920 =
                // 562.5, truncated to 562.
                height = (int) ((float) width * mVideoHeight / mVideoWidth);
            }
            else if (mVideoWidth * height < mVideoHeight * width) {
                // Portrait case: 1080x1920 in 1000x1000 gives width 1000*1080/1920, truncated to
                // 562.
                width = (int) ((float) height * mVideoWidth / mVideoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Text reaches the logger unchanged, with this view as the source.
     */
    public void logTrace(String text) {
        logger.trace(this, text);
    }

    public boolean isTrace() {
        return logger.isTrace(this);
    }

    public void logDebug(String text) {
        logger.debug(this, text);
    }

    public boolean isDebug() {
        return logger.isDebug(this);
    }

    /**
     * Does nothing; measurement depends only on the stored video size and the measure specs.
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
