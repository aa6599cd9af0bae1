/*
 * Plays one video file with MediaPlayer on a SurfaceView. A player is made only when both a path
 * and a surface exist, whichever arrives second. mCurrentState tracks what the player has reached
 * and mTargetState what the caller asked for, so a start before preparation ends is replayed from
 * onPrepared. A static counter of live players, guarded by releaseLock, lets callers wait until
 * every player from every view is released. While not playing, onDraw paints the cover or the
 * transition drawable.
 */
package com.evbetia.player.platform.impl.ui.view.video.mediaplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.evbetia.player.platform.impl.ui.view.video.BaseVideoPayerView;

import java.io.File;

/**
 * Plays a video file with android.media.MediaPlayer on a SurfaceView. The player is made when the
 * surface exists and a path is set; it is released on stopPlayback or when the surface goes.
 */
public class VideoPlayerView extends BaseVideoPayerView {

	/** players made and not yet released, over all views */
	private static int activePlayers = 0;
	/**
	 * One monitor for all views; it guards activePlayers and wakes callers waiting for release.
	 */
	private static final Object releaseLock = new Object();

	private String path;
	private MediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private boolean isLooping = false;
	/**
	 * Negative means no volume was set, so openVideo leaves the player default alone.
	 */
	private float volume = -1;

	private final Rect coverSrcRect = new Rect();
	private final Rect coverDstRect = new Rect();
	private final Paint coverPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// A path may already be set, so the player can open now.
			surfaceHolder = holder;
			openVideo();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared before release so openVideo cannot make a player without a surface.
			surfaceHolder = null;
			release();
		}
	};

	public VideoPlayerView(Context context) {
		super(context);
		getHolder().addCallback(surfaceCallback);
		// SurfaceView skips onDraw by default; the cover and transition drawable are drawn there
		setWillNotDraw(false);
	}

	/**
	 * Waits until every MediaPlayer made by these views is released.
	 *
	 * @param timeoutMs longest wait in ms
	 * @return true when all are released
	 */
	public static boolean waitForRelease(long timeoutMs) throws InterruptedException {
		// Uses an absolute deadline so that repeated waits share one budget. For example, with
		// timeoutMs 500, if a wake-up comes after 300 ms and a player is still active, the next
		// wait lasts only about 200 ms.
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (releaseLock) {
			// The loop rechecks the count after every wake-up, so a notify for one release while
			// others remain keeps waiting. With no active players it returns true at once, even
			// when timeoutMs is 0.
			while (activePlayers > 0) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				releaseLock.wait(left);
			}
			return true;
		}
	}

	@Override
	public void setVideoPath(String absolutePath) {
		path = absolutePath;
		// Only the file name is kept for log lines; a null path logs as an empty name.
		logName = absolutePath != null ? new File(absolutePath).getName() : "";
		// Opens only if the surface already exists. Otherwise surfaceCreated opens it later.
		openVideo();
		requestLayout();
		invalidate();
	}

	private void openVideo() {
		// Requires a path and a surface, and never makes a second player while one exists.
		if (path == null || surfaceHolder == null || mediaPlayer != null) {
			return;
		}
		if (isTrace())
			logTrace("openVideo");
		MediaPlayer mp = new MediaPlayer();
		synchronized (releaseLock) {
			// Counted as soon as it is made, so release decrements it exactly once for this
			// player.
			activePlayers++;
		}
		mediaPlayer = mp;
		try {
			mp.setOnPreparedListener(preparedListener);
			mp.setOnVideoSizeChangedListener(sizeChangedListener);
			mp.setOnCompletionListener(completionListener);
			mp.setOnErrorListener(errorListener);
			mp.setOnInfoListener(infoListener);
			mp.setDataSource(path);
			// The listeners and settings are set before prepareAsync, so the player's state
			// matches the latest setLooping and setVolume calls made before the player existed.
			mp.setDisplay(surfaceHolder);
			mp.setScreenOnWhilePlaying(true);
			mp.setLooping(isLooping);
			if (volume >= 0) {
				mp.setVolume(volume, volume);
			}
			// Marked PREPARING so isInPlaybackState rejects start, seek and position calls until
			// onPrepared.
			mCurrentState = STATE_PREPARING;
			mp.prepareAsync();
		} catch (Exception ex) {
			logger.error(this, "cannot open video " + path, ex);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			// A failure to open is reported through the same path as a player error, so the
			// owner's error listener runs.
			errorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Ignores a prepare callback from a player that release has already replaced or
			// dropped.
			if (mp != mediaPlayer) {
				return;
			}
			mCurrentState = STATE_PREPARED;
			hintVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			// Replays a start that came while preparing. A pause since then set the target to
			// PAUSED, so no playback begins.
			if (mTargetState == STATE_PLAYING) {
				start();
			}
		}
	};

	private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Skips a report with width or height 0 so the fixed surface size is never set to an
			// empty size.
			if (width != 0 && height != 0) {
				getHolder().setFixedSize(width, height);
				hintVideoSize(width, height);
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mCurrentState = STATE_PLAYBACK_COMPLETED;
			mTargetState = STATE_PLAYBACK_COMPLETED;
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Both states become ERROR, so isInPlaybackState turns false and later start, pause
			// and rewind calls do nothing.
			logger.error(this, "video error " + what + "/" + extra + " " + path);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			if (mOnErrorListener != null) {
				return mOnErrorListener.onError(mp, what, extra);
			}
			// Returning true tells MediaPlayer the error is handled, so it does not also call the
			// completion listener.
			return true;
		}
	};

	private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (mOnInfoListener != null) {
				return mOnInfoListener.onInfo(mp, what, extra);
			}
			return false;
		}
	};

	/**
	 * True only after preparation succeeded and before release or error; MediaPlayer rejects
	 * start, seek and position calls outside that range.
	 */
	private boolean isInPlaybackState() {
		return mediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
				&& mCurrentState != STATE_PREPARING;
	}

	@Override
	public void start() {
		if (isTrace())
			logTrace("start");
		// The view becomes visible even before the player is ready, so the cover shows in the
		// meantime.
		setVisibility(VISIBLE);
		if (isInPlaybackState()) {
			mediaPlayer.start();
			mCurrentState = STATE_PLAYING;
			// the cover goes once the first frames had time to show
			postDelayed(new Runnable() {
				@Override
				public void run() {
					// A pause or stop during the delay changes the state, so the cover stays.
					if (mCurrentState == STATE_PLAYING) {
						invalidate();
						if (onCoverRemoveListener != null) {
							onCoverRemoveListener.onCoverRemove(VideoPlayerView.this);
						}
					}
				}
			}, (long) posMonitorDelay * Math.max(1, posMonitorFrames));
		}
		// Set even when the player is not ready, so onPrepared starts playback later.
		mTargetState = STATE_PLAYING;
	}

	@Override
	public void pause() {
		if (isTrace())
			logTrace("pause");
		// Only a player that is actually playing is paused; otherwise only the target changes,
		// which stops a pending auto-start.
		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
			// Redraws so onDraw paints the cover again over the paused video.
			invalidate();
		}
		mTargetState = STATE_PAUSED;
	}

	@Override
	public void stopPlayback() {
		if (isTrace())
			logTrace("stopPlayback");
		release();
		// IDLE as target keeps a later onPrepared from auto-starting.
		mTargetState = STATE_IDLE;
	}

	private void release() {
		MediaPlayer mp = mediaPlayer;
		// The field is cleared before the player is torn down, so late callbacks from it fail the
		// identity check in onPrepared.
		mediaPlayer = null;
		mCurrentState = STATE_IDLE;
		if (mp != null) {
			try {
				mp.reset();
				mp.release();
			} catch (Exception ex) {
				logger.error(this, "release error", ex);
			} finally {
				// In finally, so the count drops and waiters wake even if reset or release throws.
				synchronized (releaseLock) {
					activePlayers--;
					releaseLock.notifyAll();
				}
			}
		}
	}

	@Override
	public void rewind() {
		if (isTrace())
			logTrace("rewind");
		// Before preparation this does nothing at all, not even recording a start.
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(0);
			start();
		}
	}

	@Override
	public int getCurrentPosition() {
		return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getTimeLeftMilliseconds() {
		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			// Clamped at 0 in case the reported position passes the duration. For example,
			// duration 10000 and position 10020 give 0. A paused player also reports 0.
			return Math.max(0, mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition());
		}
		return 0;
	}

	@Override
	public void setLooping(boolean looping) {
		// Kept so openVideo applies it to a player made later.
		isLooping = looping;
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(looping);
		}
	}

	@Override
	public void setVolume(float volume) {
		// Kept so openVideo applies it to a player made later. Left and right channels get the
		// same value.
		this.volume = volume;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// while not playing, the cover (or else the transition drawable) fills the view
		if (mCurrentState != STATE_PLAYING) {
			// Recycled bitmaps are skipped because drawing one throws. The whole bitmap is
			// stretched to the whole view, ignoring aspect ratio.
			if (coverBitmap != null && !coverBitmap.isRecycled()) {
				coverSrcRect.set(0, 0, coverBitmap.getWidth(), coverBitmap.getHeight());
				coverDstRect.set(0, 0, getWidth(), getHeight());
				canvas.drawBitmap(coverBitmap, coverSrcRect, coverDstRect, coverPaint);
			} else if (transitionDrawable != null) {
				transitionDrawable.setBounds(0, 0, getWidth(), getHeight());
				transitionDrawable.draw(canvas);
			}
		}
	}
}
