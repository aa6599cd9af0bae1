package com.evbetia.player.platform.impl.ui.view.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evbetia.player.app.RtDebug;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.impl.media.FrameLoader;
import com.evbetia.player.platform.impl.media.FrameManager;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.util.Strings;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

public class VideoPresenterView extends FrameLayout {

	public final VideoPresenterViewBridge viewBridge;

	/**
	 * Current player view; null until createPlayerView runs, and cleared again by destroyVideoView
	 * or suspendVideoView.
	 */
	public IVideoPlayerView view;

	/**
	 * MediaPlayer last reported by onPrepared or onError; cleared whenever the view is destroyed
	 * or suspended, so callbacks from an older player can be told apart from the current one.
	 */
	public Object mediaPlayer = null;

	/**
	 * Measures playback; started on the first start and on each rewind or loop restart, then ended
	 * and reset by reportPlayEnd.
	 */
	public TimeCounter playCounter = new TimeCounter(1000);
	/**
	 * Incremented only by onError when the media server dies, and reset only by init, so automatic
	 * restarts are bounded per init.
	 */
	public int restartErrorCount = 0;

	public boolean isPrepared;
	public boolean isLooping = true;
	public boolean isLoopingSuspended = false;
	/**
	 * True from the moment a reload loop begins until the new player is prepared and started; it
	 * makes onPrepared post loopRestartPlayInvoker instead of firing prepared.
	 */
	public boolean isLoopRestartPending = false;
	public boolean _isStarted = false;

	public IVideoPresenterView.IVideoPlayerListener playListener = null;

	public boolean keepAspectRatio = true;
	public int scaleGravity = Gravity.CENTER;

	public File media;
	public Bitmap coverBitmap;
	public ImageView coverImage;
	public Drawable backgroundDrawable = null;
	public float rootScaleX;
	public float rootScaleY;
	public float unscaledWidth;
	public float unscaledHeight;
	public boolean createViewLayout = true;

	/**
	 * Text of the last error; onPrepared clears it, and start skips starting playCounter while it
	 * is set.
	 */
	public String error = null;
	public VideoTransitionMode transitionMode = VideoTransitionMode.PERFORMANCE;
	public VideoLoopMode loopMode = VideoLoopMode.REWIND;
	/**
	 * When true, the prepared event comes from the cover load instead of from the MediaPlayer
	 * being prepared.
	 */
	public boolean isCoverEnabledMode = false;
	public boolean isCreateAheadMode = false;
	public boolean isCompatibilityMode;
	public boolean waitForFirstFrame = true;
	/**
	 * Target start time handed to the play clock by computeStartDelay.
	 */
	public long syncStartTime;
	/**
	 * A value of -1 means no volume was set; only values of zero or more are passed to a player
	 * view.
	 */
	public float volume = -1;
	/**
	 * Set when videoViewStart defers onBeforeStart until the MediaPlayer is ready; onPrepared
	 * consumes it.
	 */
	public boolean pendingListenerBeforeStart;

	public ObjectLogger log = new ObjectLogger(AppContext.logger(), this);
	public boolean isSuspended;
	/**
	 * Previous player view, paused and still attached during a create-ahead reload loop, kept
	 * until the new view is shown.
	 */
	public IVideoPlayerView suspendedView = null;

	public IAndroidAppContext appContext = AndroidAppContext.getInstance();

	/**
	 * Receives the cached first frame. A non-null image replaces the previous bitmap and is pushed
	 * to the cover image and the player view, then the layout is redone because getVideoWidth
	 * falls back to the bitmap size. A null image turns cover mode off; in both cases prepared is
	 * fired so the listener is not left waiting.
	 */
	public FrameManager.OnFrameReady coverReadyListener = new FrameManager.OnFrameReady() {
		@Override
		public void onFrameReady(final Bitmap image) {
			if (image != null) {
				// Recycle only a different instance; recycling the same bitmap would destroy the
				// one being kept.
				if (coverBitmap != null && coverBitmap != image) {
					coverBitmap.recycle();
				}
				coverBitmap = image;
				if (coverImage != null) {
					coverImage.setImageBitmap(coverBitmap);
				}
				if (view != null) {
					view.setCover(coverBitmap);
				}
				updatePlayerViewLayout();
				log.debug("loading cover for '" + (isSuspended ? "suspend" : "prepare") + "' ready");

			} else {
				log.warning("no cover for '" + (isSuspended ? "suspend" : "prepare") + "' ready");
				setCoverEnabled(false);
			}
			firePrepared();
		}
	};

	/**
	 * Posted by onError 10 ms after a media server death. It tears down both views, then 100 ms
	 * later recreates and starts them as a loop restart, so no sync delay applies and playCounter
	 * is not restarted.
	 */
	public Runnable errorRestartInvoker = new Runnable() {
		@Override
		public void run() {
			if (isStarted()) {
				if (restartErrorCount <= MAX_RESTART_ERRORS) {
					log.debug("RestartOnErrorInvoker: restarting video on error (attempt " + restartErrorCount + ")");
					destroySuspendedView();
					destroyVideoView();
					postDelayed(new Runnable() {
						@Override
						public void run() {
							// Recheck the state because stop may have run during the 100 ms wait.
							if (isStarted()) {
								createVideoView();
								beforeStart();
								start(true);
							}
						}
					}, 100);
				}
			} else {
				log.debug("RestartOnErrorInvoker: not in started state, skipping");
			}
		}
	};

	/**
	 * Rewind loop step. onCompletion has already reset playCounter through reportPlayEnd, so it is
	 * started again here before the view rewinds.
	 */
	public Runnable videoRewindInvoker = new Runnable() {
		@Override
		public void run() {
			if (isStarted()) {
				log.debug("rewinding video");
				playCounter.start();
				view.rewind();
			} else {
				log.debug("not in started state, skip rewind");
			}
		}
	};

	/**
	 * First step of a reload loop, posted by onCompletion. It shows the cover over the last frame,
	 * creating and sizing the ImageView if needed, and hides the old view unless the loop mode
	 * creates ahead. Recreation runs at once only in create-ahead loop mode without a cover;
	 * otherwise it is posted to a later turn of the message queue.
	 */
	public Runnable loopRestartInitiateInvoker = new Runnable() {
		@Override
		public void run() {
			if (isStarted()) {
				log.debug("destroying video view");
				if (coverBitmap != null) {
					if (coverImage == null) {
						createCoverImage();
						if (coverImage != null) {
							updateCoverImageScale();
							coverImage.setImageBitmap(coverBitmap);
						}
					}
					if (coverImage != null) {
						coverImage.setVisibility(VISIBLE);
					}
				}
				if (!loopMode.isLoopByReloadCreateAhead()) {
					view.setAlpha(0);
				}
				if (coverImage == null && loopMode.isLoopByReloadCreateAhead()) {
					loopRestartRecreateInvoker.run();
				} else {
					post(loopRestartRecreateInvoker);
				}
			} else {
				log.debug("not in started state, skip loop");
			}
		}
	};

	/**
	 * In create-ahead loop mode the old view is paused and kept as suspendedView; in other modes
	 * it is destroyed. destroyVideoView cancels every pending loop Runnable, so the create step
	 * has to be posted after it, as done below. The new view is built hidden, with alpha 0, and
	 * isLoopRestartPending routes its onPrepared to loopRestartPlayInvoker.
	 */
	public Runnable loopRestartRecreateInvoker = new Runnable() {
		@Override
		public void run() {
			if (loopMode.isLoopByReloadCreateAhead() && _isStarted) {
				suspendVideoView();
			} else {
				destroyVideoView();
			}

			if (_isStarted) {
				isLoopRestartPending = true;
				if (isCreateAheadMode || loopMode.isLoopByReloadCreateAhead()) {
					beforeStart();
					if (loopMode.isLoopByReloadCreateAhead()) {
						view.setAlpha(0);
					}
					if (!isCompatibilityMode && coverImage != null) {
						coverImage.setVisibility(INVISIBLE);
					}
				} else {
					postDelayed(loopRestartCreateInvoker, 10);
				}
			}
		}
	};

	/**
	 * Delayed create step for modes that build the view neither ahead nor on the loop; the flag
	 * check lets a stop or start in the meantime cancel it.
	 */
	public Runnable loopRestartCreateInvoker = new Runnable() {
		@Override
		public void run() {
			if (isLoopRestartPending) {
				log.debug("creating video view");
				beforeStart();
				view.setAlpha(0);
			} else {
				log.debug("not in loop pending state, skip loop");
			}
		}
	};

	/**
	 * Final loop step, posted by onPrepared. start(true) skips the sync delay, and the pending
	 * flag is cleared even when playback was stopped in between.
	 */
	public Runnable loopRestartPlayInvoker = new Runnable() {
		@Override
		public void run() {
			if (_isStarted && isLoopRestartPending) {
				start(true);
				playCounter.start();
			}
			isLoopRestartPending = false;
		}
	};

	public OnPlayerPreparedListener onPreparedListener;

	/**
	 * Static listener holding the owning view explicitly. A callback counts as stale when there is
	 * no view, or when a different MediaPlayer is already recorded; destroy and suspend clear
	 * mediaPlayer, so the first player prepared after them is always accepted.
	 */
	public static class OnPlayerPreparedListener implements MediaPlayer.OnPreparedListener {
		public VideoPresenterView thisPlayer;

		public OnPlayerPreparedListener(VideoPresenterView player) {
			this.thisPlayer = player;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			if (thisPlayer.view == null || (thisPlayer.mediaPlayer != null && thisPlayer.mediaPlayer != mp)) {
				thisPlayer.log.error("onPrepareListener: no view or not started");
				thisPlayer.mediaPlayer = null;
				thisPlayer.playCounter.end();
			} else {
				thisPlayer.error = null;
				thisPlayer.mediaPlayer = mp;
				if (thisPlayer.log.isLogDebug()) {
					thisPlayer.log.debug("onPrepareListener video ready " + thisPlayer.media.getName() + " mp instance " + mp);
				}

				if (!thisPlayer.isLoopRestartPending) {
					if (RtDebug.isActive(this)) {
						RtDebug.setAction(this, "playback ready: " + (mp != null));
					}
					// In cover mode prepared was or will be fired by coverReadyListener instead.
					if (!thisPlayer.isCoverEnabledMode && !thisPlayer.isPrepared) {
						thisPlayer.firePrepared();
					}
					// Delivers the onBeforeStart that videoViewStart deferred while the player was
					// not ready.
					if (thisPlayer.pendingListenerBeforeStart) {
						thisPlayer.pendingListenerBeforeStart = false;
						if (thisPlayer.playListener != null) {
							thisPlayer.playListener.onBeforeStart();
						}
					}
				} else {
					thisPlayer.post(thisPlayer.loopRestartPlayInvoker);
				}
			}
		}

	}

	public OnPlayerErrorListener onErrorListener;

	/**
	 * A media server death while started schedules a full restart as long as restartErrorCount is
	 * below MAX_RESTART_ERRORS. For example, the counts after successive deaths are 1, 2 and 3,
	 * and the fourth death falls through to normal error reporting. Every other error resets the
	 * counter, notifies the listener and forces prepared.
	 */
	public static class OnPlayerErrorListener implements MediaPlayer.OnErrorListener {
		public VideoPresenterView thisPlayer;

		public OnPlayerErrorListener(VideoPresenterView player) {
			this.thisPlayer = player;
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Cancel queued restart and rewind steps so only one recovery is in flight.
			thisPlayer.removeCallbacks(thisPlayer.errorRestartInvoker);
			thisPlayer.removeCallbacks(thisPlayer.videoRewindInvoker);
			// Records the callback's player first, so the null check below tests the player that
			// reported the error.
			thisPlayer.mediaPlayer = mp;
			if (thisPlayer.isStarted() && thisPlayer.mediaPlayer != null) {
				if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
					if (thisPlayer.restartErrorCount < MAX_RESTART_ERRORS) {
						thisPlayer.restartErrorCount++;
						thisPlayer.error = "mediaserver died,  attempt " + thisPlayer.restartErrorCount + " to recreate video " + thisPlayer.media.getName();
						thisPlayer.log.error(thisPlayer.error);
						thisPlayer.postDelayed(thisPlayer.errorRestartInvoker, 10);
						return true;
					}
				}
			}
			thisPlayer.playCounter.reset();
			thisPlayer.error = getVideoErrorText(mp, what, extra);
			thisPlayer.log.error("could not play video " + thisPlayer.media.getName() + ", " + thisPlayer.error);
			if (thisPlayer.playListener != null) {
				thisPlayer.playListener.onPlayError(thisPlayer.error, what, extra);
			}
			// force prepared so the listener is not left waiting after an error
			if (!thisPlayer.isCoverEnabledMode && !thisPlayer.isPrepared) {
				thisPlayer.firePrepared();
			}
			return true;
		}
	}

	public OnPlayerCompletionListener onCompletionListener;

	/**
	 * Inner class, so it reads the loop state directly. It acts only for the recorded current
	 * MediaPlayer and reports the play end before any loop step. When looping by device it does
	 * nothing more, because the player loops by itself. Reload looping pauses the view and posts
	 * loopRestartInitiateInvoker unless a reload is already pending; other loop modes post a
	 * rewind after 10 ms.
	 */
	public class OnPlayerCompletionListener implements MediaPlayer.OnCompletionListener {
		public VideoPresenterView thisPlayer = VideoPresenterView.this;

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (thisPlayer.mediaPlayer != null && thisPlayer.mediaPlayer == mp) {
				if (log.isLogDebug()) {
					log.debug("onCompletion: video completed " + media.getName() + " mp instance " + mp);
				}
				thisPlayer.reportPlayEnd();
				if (thisPlayer.isStarted() && thisPlayer.isLooping && !isLoopingSuspended) {
					if (!loopMode.isLoopByDevice()) {
						if (log.isLogDebug()) {
							log.debug("restarting video");
						}
						if (loopMode.isLoopByReload()) {
							if (!isLoopRestartPending) {
								if (log.isLogDebug()) {
									log.debug("onCompletion: looping by destroy");
								}
								if (view != null) {
									view.pause();
								}
								thisPlayer.post(loopRestartInitiateInvoker);
							}
						} else {
							if (log.isLogDebug()) {
								log.debug("onCompletion: looping by rewind");
							}
							thisPlayer.postDelayed(videoRewindInvoker, 10);
						}
					}
				}
			}
		}
	}

	/**
	 * Codes matched against the extra value in getVideoErrorText.
	 */
	public static final int MEDIA_ERROR_DECODE_ERROR = Integer.MIN_VALUE;
	public static final int MEDIA_ERROR_IO = -1004;
	public static final int MEDIA_ERROR_MALFORMED = -1007;
	public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
	public static final int MEDIA_ERROR_TIMED_OUT = -110;
	/**
	 * Upper bound on automatic restarts after media server deaths; see OnPlayerErrorListener for
	 * how the count grows.
	 */
	public static final int MAX_RESTART_ERRORS = 3;

	public VideoPresenterView(Context c, File mediaFile) {
		this(c, mediaFile, null);
	}

	/**
	 * Builds the bridge and the three callback listeners and fills the parent; no player view
	 * exists until init or beforeStart.
	 */
	public VideoPresenterView(Context c, File mediaFile, Drawable bgDrawable) {
		super(c);

		viewBridge = new VideoPresenterViewBridge(this);

		onPreparedListener = new OnPlayerPreparedListener(this);
		onErrorListener = new OnPlayerErrorListener(this);
		onCompletionListener = new OnPlayerCompletionListener();

		media = mediaFile;
		backgroundDrawable = bgDrawable;
		FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(viewLayout);
	}

	public VideoPresenterViewBridge getVideoViewBridge() {
		return viewBridge;
	}

	public void setCoverEnabled(boolean coverEnabled) {
		this.isCoverEnabledMode = coverEnabled;
	}

	public void setPlayListener(IVideoPresenterView.IVideoPlayerListener listener) {
		playListener = listener;
	}

	/**
	 * The transition and loop modes are read again on each createVideoView, so a change in
	 * configuration applies to the next view created.
	 */
	public VideoTransitionMode getVideoTransitionMode() {
		return appContext.getVideoTransitionMode();
	}

	public VideoLoopMode getVideoLoopMode() {
		return appContext.getVideoLoopMode();
	}

	public int getVideoTransitionCompDelay() {
		return appContext.getSharedStore().videoTransitionCompDelay();
	}

	public int getVideoTransitionCompCount() {
		return appContext.getSharedStore().videoTransitionCompCount();
	}

	public boolean getVideoTransitionCompAuto() {
		return appContext.getSharedStore().videoTransitionCompAuto();
	}
	
	public boolean isVideoTransitionWaitInit() {
		return appContext.getSharedStore().isVideoTransitionWaitInit();
	}

	/**
	 * Returns early when a view exists or there is no media. A cover is requested only before
	 * start and only when a cached frame exists; otherwise cover mode is switched off.
	 * Create-ahead mode builds the player now, hidden in compatibility mode. In compatibility mode
	 * it then creates the cover ImageView, or fires prepared at once when no cover is used.
	 */
	public void createVideoView() {
		if (view != null) {
			log.debug("createVideoView: already created, skipping");
			return;
		}

		if (media == null) {
			log.debug("createVideoView: no media, skipping");
			return;
		}
		
		log.debug("createVideoView: creating video view on " + media.getName());

		transitionMode = getVideoTransitionMode();
		loopMode = getVideoLoopMode();
		if (!loopMode.isLoopEnabled()) {
			isLooping = false;
		}
		isCompatibilityMode = transitionMode.isCompatibilityMode();
		if (log.isLogTrace()) {
			log.trace("coverCompatibilityMode:" + isCompatibilityMode);
		}

		// Makes the file readable for all users; a failure is only logged and creation continues.
		boolean readable = media.setReadable(true, false);
		if (!readable) {
			log.debug("can't set file readable");
		}

		if (transitionMode.isCoverEnabled() && !isStarted()) {
			FrameManager fm = getFrameManager();
			FrameLoader loader = fm.createFrameLoader(media, 0);
			if (loader.cacheImageExists()) {
				setCoverEnabled(transitionMode.isCoverEnabled());
				loadCover(fm, loader);
			} else {
				// there is no cover in cache, so disable cover
				setCoverEnabled(false);
			}
		}
		if (log.isLogTrace()) {
			log.trace("coverEnabled:" + isCoverEnabledMode);
		}

		isCreateAheadMode = transitionMode.isCreateAheadMode();
		if (isCreateAheadMode) {
			createPlayerView();
			if (isCompatibilityMode) {
				view.setAlpha(0f);
			}
		}

		if (isCompatibilityMode) {
			if (isCoverEnabledMode) {
				createCoverImage();
			} else {
				firePrepared();
			}
		}
	}

	/**
	 * FIT_XY is the default; updateFrameViewLayout switches it to FIT_CENTER when no root scale is
	 * set.
	 */
	public void createCoverImage() {
		coverImage = new ImageView(getContext());
		createPlacementLayout(coverImage);
		coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(coverImage);
	}

	/**
	 * Requires media to be non-null. Device looping is enabled only when the loop mode is device
	 * looping. A suspended view keeps index 0, so the new view goes to index 1 and is drawn above
	 * it; otherwise it goes to index 0, below any cover image.
	 */
	public void createPlayerView() {
		view = createPlayerViewInstance();
		updatePlayerViewLayout();

		view.setKeepAspectRatio(isKeepAspectRatio());
		view.setFocusable(false);
		view.setZOrderMediaOverlay(false);
		view.setZOrderOnTop(false);
		view.setOnErrorListener(onErrorListener);
		view.setOnPreparedListener(onPreparedListener);
		view.setOnCompletionListener(onCompletionListener);
		view.setVideoPath(media.getAbsolutePath());
		view.setTransitionDrawable(backgroundDrawable);
		view.setLooping(isLooping && loopMode.isLoopByDevice());
		view.setMonitorParams(getVideoTransitionCompAuto(), getVideoTransitionCompDelay(), getVideoTransitionCompCount());
		if (volume >= 0) {
			view.setVolume(volume);
		}
		addView((View) view, suspendedView != null ? 1 : 0);
	}

	/**
	 * Cancels every posted step and detaches the listeners before stopping, so callbacks raised by
	 * stopPlayback do not reach this object. mediaPlayer is cleared even when there is no view.
	 */
	public void destroyVideoView() {
		if (view != null) {
			log.debug("destroy VideoView: removing and stopping video (" + media.getName() + ")  mp instance " + mediaPlayer);

			removeCallbacks(videoRewindInvoker);
			removeCallbacks(loopRestartInitiateInvoker);
			removeCallbacks(loopRestartRecreateInvoker);
			removeCallbacks(loopRestartCreateInvoker);
			removeCallbacks(loopRestartPlayInvoker);
			removeCallbacks(errorRestartInvoker);

			view.setOnErrorListener(null);
			view.setOnPreparedListener(null);
			view.setOnCompletionListener(null);

			view.stopPlayback();
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView((View) view);
			}
			view = null;
		}

		mediaPlayer = null;
	}

	/**
	 * Unlike destroyVideoView, this keeps the paused view attached and leaves posted Runnables in
	 * place; destroySuspendedView removes the view later.
	 */
	public void suspendVideoView() {
		if (view != null) {
			log.debug("destroy VideoView: removing and stopping video (" + media.getName() + ")  mp instance " + mediaPlayer);
			view.setOnErrorListener(null);
			view.setOnPreparedListener(null);
			view.setOnCompletionListener(null);
			view.pause();
			suspendedView = view;
			view = null;
		}
		mediaPlayer = null;
	}

	public void destroySuspendedView() {
		if (suspendedView != null) {
			// Hidden before removal.
			suspendedView.setAlpha(0f);
			if (suspendedView.getParent() != null) {
				((ViewGroup)suspendedView.getParent()).removeView((View) suspendedView);
			}
			suspendedView = null;
		}
	}

	/**
	 * Each call builds a new FrameManager.
	 */
	public FrameManager getFrameManager() {
		return new FrameManager();
	}

	/**
	 * Supports only the first-frame cover before suspension and throws otherwise; the result
	 * arrives in coverReadyListener.
	 */
	public void loadCover(FrameManager fm, FrameLoader loader) {
		if (isSuspended || loader.getTargetPosition() != 0) {
			throw new RuntimeException("middle cover not supported");
		}

		if (log.isLogDebug()) {
			log.debug("loading cover for '" + (isSuspended ? "suspend" : "prepare") + "' at position " + loader.getTargetPosition());
		}
		fm.loadCachedFrame(loader, this, AppContext.getInstance().getUpdateManager(), coverReadyListener);
	}

	public IVideoPlayerView createPlayerViewInstance() {
		return VideoViewFactoryKt.getVideoView(getContext());
	}

	/**
	 * When createViewLayout is false the target keeps whatever layout params it already has.
	 */
	public void createPlacementLayout(View target) {
		if (createViewLayout) {
			FrameLayout.LayoutParams viewLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			viewLayout.gravity = scaleGravity;
			target.setLayoutParams(viewLayout);
		}
	}

	/**
	 * The listener is called only on the change from unprepared to prepared. If no listener is set
	 * at that moment, the flag is still set, and a listener added later gets no onPrepared from
	 * here.
	 */
	public void firePrepared() {
		boolean isAlreadyPrepared = isPrepared;
		isPrepared = true;
		if (!isAlreadyPrepared && playListener != null) {
			if (log.isLogDebug()) {
				log.debug("firePrepared: calling listener");
			}
			playListener.onPrepared();
		} else if (isAlreadyPrepared) {
			if (log.isLogDebug()) {
				log.debug("firePrepared: already prepared");
			}
		}
	}

	public final void fireSuspended() {
		isSuspended = true;
		if (playListener != null) {
			playListener.onSuspended();
		}
	}

	/**
	 * Tears down the previous views only if a player view exists, resets the restart budget and
	 * builds afresh.
	 */
	public void init() {
		if (view != null) {
			playCounter.reset();
			destroySuspendedView();
			destroyVideoView();
		}
		restartErrorCount = 0;
		createVideoView();
	}

	public boolean canTransitTo() {
		return isCoverEnabledMode;
	}

	public boolean canTransitFrom(boolean keepCover) {
		return !keepCover;
	}

	/**
	 * Blocks further loops: onCompletion checks isLoopingSuspended and device looping is turned
	 * off. A second suspend only notifies the listener again. Keeping the cover throws unless
	 * already suspended.
	 */
	public void suspend(boolean keepCover) {
		isLoopingSuspended = true;
		if (view != null) {
			view.setLooping(false);
		}

		removeCallbacks(videoRewindInvoker);
		removeCallbacks(loopRestartCreateInvoker);

		if (isSuspended && playListener != null) {
			playListener.onSuspended();
		} else if (keepCover) {
			throw new RuntimeException("suspended cover not supported yet");
		} else {
			fireSuspended();
		}
	}

	/**
	 * Builds the player view when it was not created ahead and gives it the cover bitmap loaded so
	 * far.
	 */
	public void beforeStart() {
		if (view == null) {
			createPlayerView();
			if (coverBitmap != null) {
				view.setCover(coverBitmap);
			}
		}
	}

	public void start() {
		start(false);
	}
	
	/**
	 * A second start is ignored unless it is a loop restart. _isStarted is set before the view
	 * check, so a start without init still counts as started and leaves an error. Loop restarts
	 * never wait; with a zero delay in create-ahead mode the view starts synchronously, and in
	 * every other case the start is posted, even with delay 0.
	 */
	public void start(boolean isLoopRestart) {
		isLoopRestartPending = false;
		if (_isStarted && !isLoopRestart) {
			return;
		} else {
			_isStarted = true;
		}

		String prefix = getLoopLogPrefix(isLoopRestart);
		if (log.isLogDebug()) {
			log.debug(prefix + "video start " + media);
		}

		if (view == null || media == null) {
			log.error(prefix + "video is not initialized: init was not called prior to start or media is not set, skip starting");
			error = "video is not initialized";
			return;
		}

		if (!isLoopRestart && error == null) {
			playCounter.start();
		}

		if (isCompatibilityMode) {
			view.setOnCoverRemoveListener(this::onCoverRemove);
			if (isCreateAheadMode) {
				view.setAlpha(1f);
			}
		}

		long delay = isLoopRestart ? 0 : computeStartDelay();

		if (delay == 0 && isCreateAheadMode) {
			videoViewStart(isLoopRestart);
		} else {
			if (!isCreateAheadMode) {
				view.setAlpha(0f);
			}
			// In cover mode onBeforeStart fires here, before the delayed start; without a cover it
			// fires from videoViewStart or onPrepared.
			if (isCoverEnabledMode && playListener != null) {
				playListener.onBeforeStart();
			}
			postDelayed(() -> {
				if (_isStarted && view != null) {
					videoViewStart(isLoopRestart);
				}
			}, delay);
		}

	}

	public long computeStartDelay() {
		return AppContext.getInstance().getPlayClock().computeStartDelay(syncStartTime, this);
	}

	/**
	 * Returns the latency that videoViewStart measured, in the same milliseconds as
	 * SystemClock.elapsedRealtime.
	 */
	public long getSyncLatencyOffset() {
		// time taken by the last non-loop view start call
		return startLatency;
    }
	public long startLatency = 0;

	/**
	 * Skipped while suspended. For a first start it times view.start(): for example, 5000 ms
	 * before and 5012 ms after gives startLatency 12. Without a cover, onBeforeStart is deferred
	 * to onPrepared when no player is ready, no error is set and the configuration asks to wait
	 * for init.
	 */
	public void videoViewStart(boolean isLoopRestart) {
		if (isSuspended) {
			log.debug(getLoopLogPrefix(isLoopRestart) + "start: skipping, view is suspended");
		} else {
			if (RtDebug.isActive(this)) {
				RtDebug.setAction(this, getLoopLogPrefix(isLoopRestart) + "video start");
			} else if (log.isLogTrace()) {
				log.trace(getLoopLogPrefix(isLoopRestart) + "start: view start");
			}
			long startTime = isLoopRestart ? 0 : SystemClock.elapsedRealtime();
			view.start();
			if (!isLoopRestart) {
				startLatency = SystemClock.elapsedRealtime() - startTime;
			}
			if (RtDebug.isActive(this)) {
				RtDebug.setAction(this, getLoopLogPrefix(isLoopRestart) + "video started, playback ready: " + (mediaPlayer != null));
			}
			if (playListener != null) {
				if (!isCoverEnabledMode && !isLoopRestart) {
					if (mediaPlayer == null && error == null && isVideoTransitionWaitInit()) {
						pendingListenerBeforeStart = true;
					} else {
						pendingListenerBeforeStart = false;
						playListener.onBeforeStart();
					}
				}
			}
		}
	}
	
	public static String getLoopLogPrefix(boolean isLoop) {
		return isLoop ? "loop " : "";
	}
	
	/**
	 * Called when the player view drops its cover. With a cover image, the old suspended view is
	 * removed, the video is forced visible, and the cover is hidden 40 or 0 ms later. Reload
	 * looping keeps the hidden cover for the next loop; other modes remove it. Without a cover
	 * image, the layout is updated first, and only when it changed is there a 10 ms wait before
	 * showing the video. A leftover suspended view is hidden 10 ms later and removed 100 ms after
	 * that.
	 */
	public final void onCoverRemove(final IVideoPlayerView videoView) {
		if (log.isLogDebug()) {
			log.debug("onCoverRemove: removing cover at position " + videoView.getCurrentPosition());
		}

		if (coverImage != null) {
			destroySuspendedView();
			if (videoView.getAlpha() != 1) {
				// force issue draw call
				videoView.setAlpha(1);
			}
			videoView.postDelayed(() -> {
				if (coverImage != null) {
					coverImage.setVisibility(INVISIBLE);
					if (!loopMode.isLoopByReload()) {
						removeView(coverImage);
						coverImage = null;
					}
				}
			}, !waitForFirstFrame || isCompatibilityMode ? 40 : 0);
		} else {
			Runnable invoker = () -> {
				if (videoView != null) {
					if (videoView.getAlpha() != 1) {
						// force issue draw call
						videoView.setAlpha(1);
					}
					if (suspendedView != null) {
						videoView.postDelayed(() -> {
							if (suspendedView != null) {
								suspendedView.setAlpha(0f);
								suspendedView.setVisibility(INVISIBLE);
								videoView.postDelayed(() -> destroySuspendedView(), 100);
							}
						}, 10);
					}
				} else {
					destroySuspendedView();
				}
			};
			if (updateFrameViewLayout((View) videoView)) {
				videoView.postDelayed(invoker, 10);
			} else {
				// if no layout change we don't wait
				invoker.run();
			}
		}
	}

	/**
	 * Reports the play end only once per start, then tears down both views and recycles the cover
	 * bitmap.
	 */
	public void stop() {
		isLoopRestartPending = false;
		if (_isStarted) {
			reportPlayEnd();
			_isStarted = false;
		}

		destroySuspendedView();
		destroyVideoView();

		if (coverBitmap != null) {
			coverBitmap.recycle();
			coverBitmap = null;
		}
	}

	public boolean isStarted() {
		return _isStarted;
	}

	/**
	 * Notifies the listener only when the counter has a positive count, and always resets the
	 * counter afterwards.
	 */
	public void reportPlayEnd() {
		playCounter.end();
		if (playCounter.getCount() > 0 && playListener != null) {
			playListener.onPlayEnd(playCounter);
		}
		playCounter.reset();
	}

	public TimeCounter getPlayerCounter() {
		return playCounter;
	}

	/**
	 * The 'what' code is checked first for two framework codes, then 'extra' against the class
	 * constants. Anything else becomes "what,extra": for example, what 1 and extra -5 give "1,-5".
	 */
	public static String getVideoErrorText(MediaPlayer mp, int what, int extra) {
		String msg = null;
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				msg = "mediaserver died";
				break;
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				msg = "format does not support streaming";
				break;
		}

		if (msg == null) {
			switch (extra) {
				case MEDIA_ERROR_MALFORMED:
					msg = "corrupted file or codec mismatch";
					break;
				case MEDIA_ERROR_UNSUPPORTED:
					msg = "unsupported codec";
					break;
				case MEDIA_ERROR_DECODE_ERROR:
					msg = "decode timeout or corrupted video";
					break;
				case MEDIA_ERROR_TIMED_OUT:
					msg = "framework timeout";
					break;
				case MEDIA_ERROR_IO:
					msg = "media io error";
					break;
				default:
					msg = what + "," + extra;
					break;
			}
		}

		return msg;
	}

	public File getMedia() {
		return media;
	}

	public IVideoPlayerView getVideoView() {
		return view;
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	public void setScaleGravity(int scaleGravity) {
		this.scaleGravity = scaleGravity;
	}

	public int getScaleGravity() {
		return scaleGravity;
	}

	public boolean isCreateViewLayout() {
		return createViewLayout;
	}

	public void setCreateViewLayout(boolean createViewLayout) {
		this.createViewLayout = createViewLayout;
	}

	public boolean isCreateAheadMode() {
		return isCreateAheadMode;
	}

	public boolean isCoverEnabledMode() {
		return isCoverEnabledMode;
	}

	/**
	 * A negative volume is stored but not applied; the stored value is applied to views created
	 * later.
	 */
	public void setVolume(float volume) {
		this.volume = volume;
		if (volume >= 0 && view != null) {
			view.setVolume(volume);
		}
	}

	/**
	 * With a live view the new values are stored and the layout is redone 10 ms later through
	 * LayoutUpdater; without a view it delegates to setRootScale, which applies at once. Identical
	 * values do nothing.
	 */
	public void updateRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY) {
		if (this.unscaledWidth == unscaledWidth && this.unscaledHeight == unscaledHeight && this.rootScaleX == rootScaleX && this.rootScaleY == rootScaleY) {
			// root not scaled, skip
		} else {
			if (view != null) {
				this.unscaledWidth = unscaledWidth;
				this.unscaledHeight = unscaledHeight;
				this.rootScaleX = rootScaleX;
				this.rootScaleY = rootScaleY;
				view.postDelayed(new LayoutUpdater(this), 10);
			} else {
				setRootScale(unscaledWidth, unscaledHeight, rootScaleX, rootScaleY);
			}
		}
	}

	public void setRootScale(float unscaledWidth, float unscaledHeight, float rootScaleX, float rootScaleY) {
		if (this.unscaledWidth == unscaledWidth && this.unscaledHeight == unscaledHeight && this.rootScaleX == rootScaleX && this.rootScaleY == rootScaleY) {
			// root not scaled, skip
		} else {
			this.unscaledWidth = unscaledWidth;
			this.unscaledHeight = unscaledHeight;
			this.rootScaleX = rootScaleX;
			this.rootScaleY = rootScaleY;
			updatePlayerViewLayout();
		}
	}

	/**
	 * One-shot: the reference is cleared after the first run, so a repeated run does nothing.
	 */
	public static class LayoutUpdater implements Runnable{
		public VideoPresenterView view;
		public LayoutUpdater(VideoPresenterView view) {
			this.view = view;
		}
		@Override
		public void run() {
			if (view != null) {
				view.updatePlayerViewLayout();
				view = null;
			}
		}
	}

	public void updatePlayerViewLayout() {
		updateFrameViewLayout((View) getVideoView());
		updateCoverImageScale();
	}

	/**
	 * Prefers the decoded video width, falls back to the cover bitmap, and otherwise returns 0,
	 * which turns off aspect fitting in updateFrameViewLayout.
	 */
	public int getVideoWidth() {
		if (view != null) {
			int videoWidth = view.getVideoWidth();
			if (videoWidth > 0) {
				return videoWidth;
			}
		}
		return coverBitmap != null ? coverBitmap.getWidth() : 0;
	}

	public int getVideoHeight() {
		if (view != null) {
			int videoHeight = view.getVideoHeight();
			if (videoHeight > 0) {
				return videoHeight;
			}
		}
		return coverBitmap != null ? coverBitmap.getHeight() : 0;
	}

	/**
	 * Returns whether the layout changed; onCoverRemove uses this to decide whether to wait. With
	 * a root scale, the box is the root size in pixels and the view is scaled by the inverse. For
	 * example, unscaled 960x540 at scale 2 gives a 1920x1080 box at scale 0.5.
	 */
	public boolean updateFrameViewLayout(View targetView) {
		if (targetView != null) {
			boolean changed = false;
			int targetWidth = getVideoWidth();
			int targetHeight = getVideoHeight();

			if (rootScaleX > 0 && rootScaleY > 0) {

				int rootWidth = (int) (unscaledWidth * rootScaleX);
				int rootHeight = (int) (unscaledHeight * rootScaleY);

				int effectiveWidth = rootWidth;
				int effectiveHeight = rootHeight;

				float effectiveScaleX = 1 / rootScaleX;
				float effectiveScaleY = 1 / rootScaleY;

				if (keepAspectRatio && targetWidth > 0 && targetHeight > 0) {
					// Aspect ratios are compared by cross multiplication to avoid division. For
					// example, with a 1920x1080 box and 1280x960 video, 1280*1080 is less than
					// 1920*960, so the root is wider and the width becomes 1080*1280/960 = 1440.
					if (targetWidth * rootHeight > rootWidth * targetHeight) { // video wider
						int videoHeight = (int) ((float) rootWidth * targetHeight / targetWidth);
						if (videoHeight < rootHeight) {
							effectiveHeight = videoHeight;
						}
					} else if (targetWidth * rootHeight < rootWidth * targetHeight) { // root wider
						int videoWidth = (int) ((float) rootHeight * targetWidth / targetHeight);
						if (videoWidth < rootWidth) {
							effectiveWidth = videoWidth;
						}
					}
					if (view != null) {
						view.setForceMeasureByLayout(true);
					}
				}

				FrameLayout.LayoutParams targetLayout = (FrameLayout.LayoutParams) targetView.getLayoutParams();

				if (targetLayout == null ||
						targetLayout.width != effectiveWidth ||
						targetLayout.height != effectiveHeight ||
						targetLayout.gravity != scaleGravity ||
						targetView.getScaleX() != effectiveScaleX ||
						targetView.getScaleY() != effectiveScaleY) {
					changed = true;

					// The box already has the video's aspect ratio, so the cover image can stretch
					// to fill it.
					if (targetView != view && targetView instanceof ImageView && keepAspectRatio) {
						ImageView imageView = (ImageView) targetView;
						imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					}

					targetView.setScaleX(effectiveScaleX);
					targetView.setScaleY(effectiveScaleY);
					if (targetLayout == null) {
						targetLayout = new FrameLayout.LayoutParams(0, 0);
					}

					// Params with a positive width are replaced. A started player view gets the
					// final size at once; any other view first gets a size 1 px smaller, corrected
					// 10 ms later. New or MATCH_PARENT params, whose width is not positive, are
					// updated in place instead.
					if (targetLayout != null && targetLayout.width > 0) {
						// force redraw by setting layout params
						if (log.isLogTrace()) {
							log.trace("updateFrameViewLayout force surface redraw by layout change");
						}
						int fw = effectiveWidth;
						int fh = effectiveHeight;
						if (targetView == view && _isStarted) {
							targetView.setLayoutParams(new FrameLayout.LayoutParams(fw, fh, scaleGravity));
						} else {
							targetView.setLayoutParams(new FrameLayout.LayoutParams(fw - 1, fh - 1, scaleGravity));
							targetView.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (targetView != null) {
										if (log.isLogTrace()) {
											log.trace("updateFrameViewLayout forced redraw " + Strings.systemToString(targetView) + " updateFrameViewLayout " + fw + "x" + fh + " " + rootScaleX + ":" + rootScaleY);
										}
										targetView.setLayoutParams(new FrameLayout.LayoutParams(fw, fh, scaleGravity));
									}
								}
							}, 10);
						}
					} else {
						targetLayout.width = effectiveWidth;
						targetLayout.height = effectiveHeight;
						targetLayout.gravity = scaleGravity;
						if (log.isLogTrace()) {
							log.trace("updateFrameViewLayout " + Strings.systemToString(targetView) + " updateFrameViewLayout " + effectiveWidth + "x" + effectiveHeight + " " + rootScaleX + ":" + rootScaleY);
						}
						targetView.setLayoutParams(targetLayout);
					}
				}
			} else {
				FrameLayout.LayoutParams targetLayout = (FrameLayout.LayoutParams) targetView.getLayoutParams();
				if (targetLayout == null || targetLayout.gravity != scaleGravity || targetLayout.width != FrameLayout.LayoutParams.MATCH_PARENT || targetLayout.height != FrameLayout.LayoutParams.MATCH_PARENT) {
					changed = true;
					if (log.isLogTrace()) {
						log.trace("updateFrameViewLayout " + Strings.systemToString(targetView) + ": no scale, setting match parent");
					}

					// Without a root scale the cover fills the parent, so FIT_CENTER keeps the
					// image's own aspect ratio.
					if (targetView != view && targetView instanceof ImageView && keepAspectRatio) {
						ImageView imageView = (ImageView) targetView;
						imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

					targetLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT, scaleGravity);
					targetView.setLayoutParams(targetLayout);
				}

			}
			return changed;
		} else {
			return false;
		}
	}

	public void updateCoverImageScale() {
		if (coverImage != null) {
			updateFrameViewLayout(coverImage);
		}
	}

	public void setTargetStartTime(long time) {
		this.syncStartTime = time;
	}

	public boolean isLooping() {
		return isLooping;
	}

	/**
	 * Passes the flag straight to a live view; views created later get it combined with the device
	 * loop mode in createPlayerView.
	 */
	public void setLooping(boolean isLooping) {
		this.isLooping = isLooping;
		if (view != null) {
			view.setLooping(isLooping);
		}
	}

}
