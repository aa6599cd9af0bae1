/*
 * Hosts a YouTube Android Player API view inside a frame layout and keeps one video or playlist
 * playing in a loop, pausing and resuming with the hosting activity. The constructor builds the
 * player view, and its asynchronous initialization hands the player back through
 * OnInitializedListener. start() and stop() control playback through isStopped, while a
 * pause/resume listener registered with an IPlayStateDispatcher context toggles isSuspended.
 * play() is the only place that loads content; it is rate-limited and re-posted through
 * playRetryRunner. Initialization and playback errors hide the view and send text to the error
 * listener, and YoutubeViewBridge exposes this view as an IYoutubeView.
 */
package com.evbetia.player.platform.impl.ui.view;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.evbetia.player.app.IPauseResumeListener;
import com.evbetia.player.app.IPlayStateDispatcher;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.platform.impl.ui.bridge.RegionViewBridge;
import com.evbetia.player.ui.view.IYoutubeView;

public class YoutubeView extends FrameLayout {

    /**
     * Because this is constant true, every logTrace call reaches the app logger.
     */
    protected final boolean isTraceEnabled = true;

    /**
     * Delay in milliseconds (15 s) before retrying after a playback error classed as a network
     * error.
     */
    protected final int RETRY_DELAY = 15 * 1000;
    /**
     * Minimum milliseconds between two content loads in play(); a call inside this window is
     * re-posted after this same delay instead of loading.
     */
    protected final int PLAY_GUARD__DELAY = 4 * 1000;

    protected YouTubePlayerView playerView;
    protected YouTubePlayer player;
    protected boolean isInitialized = false;
    protected boolean isNetError = false;
    protected boolean isError = false;
    protected boolean isPlayStarted = false;
    protected boolean isSuspended = false;
    /**
     * Starts true so nothing plays before start(); play() and schedulePlayRetry() do nothing while
     * it is set.
     */
    protected boolean isStopped = true;
    /**
     * Set by destroy(). If initialization completes after that, the new player is released instead
     * of kept.
     */
    protected boolean isTerminated = false;

    /**
     * A video id, or a playlist id when it starts with "PL"; play() chooses loadVideo or
     * loadPlaylist by that prefix.
     */
    protected String videoId;
    protected YoutubeViewBridge viewBridge;
    protected IYoutubeView.YoutubeErrorListener errorListener = null;
    protected YouTubePlayer.PlaybackEventListener playbackListener;
    /**
     * True while playRetryRunner is posted, so at most one retry is pending; the runner itself and
     * cancelRetry() clear it.
     */
    protected boolean isPlayRetryQueued;
    protected Runnable playRetryRunner;
    /**
     * SystemClock.elapsedRealtime() of the last load. Starting at 0 lets the first play() load
     * once the device has been up longer than the guard delay.
     */
    protected long lastPlayTime;
    protected IPauseResumeListener pauseResumeListener;

    public YoutubeView(Context context) {
        this(context, "123");
    }

    public YoutubeView(Context context, String videoId) {
        super(context);

        viewBridge = new YoutubeViewBridge(this);

        playbackListener = new YouTubePlayer.PlaybackEventListener(){

            @Override
            public void onStopped() {
            }

            @Override
            public void onSeekTo(int arg0) {
            }

            @Override
            public void onPlaying() {
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onBuffering(boolean isBuffering) {
                // The internal structure of YouTubePlayerView is version specific;
                // its own progress bar is shown only while buffering.
                try {
                    YouTubePlayerView ytView = playerView;
                    ProgressBar pbar;

                    try {
                        // known layout of YouTubePlayerView:

                        ViewGroup g1 = (ViewGroup) ytView.getChildAt(0);
                        // Fixed path: first child, its fourth child, then that group's third
                        // child. A wrong type or an out-of-range index throws and falls to the
                        // tree search; a missing last child leaves pbar null, so nothing is
                        // changed.
                        ViewGroup g2 = (ViewGroup) g1.getChildAt(3);
                        pbar = (ProgressBar) g2.getChildAt(2);
                    }
                    catch (Throwable e) {
                        // fails, fallback to generic search -----------
                        pbar = findProgressBar(ytView);
                    }

                    if (pbar != null) {
                        pbar.setVisibility(isBuffering? View.VISIBLE : View.INVISIBLE);
                    }
                }
                catch(Exception e) { }
            }

            // Depth-first search that checks the view itself first, then its children in order,
            // and returns the first ProgressBar found, or null.
            private ProgressBar findProgressBar(View v) {
                if (v instanceof ProgressBar) {
                    return (ProgressBar) v;
                }
                else if (v instanceof ViewGroup) {
                    ViewGroup grp = (ViewGroup) v;
                    for(int i = 0; i < grp.getChildCount(); ++i) {
                        View vc = grp.getChildAt(i);
                        ProgressBar pbar = findProgressBar(vc);

                        if (pbar != null) return pbar;
                    }
                }

                return null;
            }
        };

        playRetryRunner = new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before play() so that, if play() is still inside the guard
                // window, it can queue a new retry.
                isPlayRetryQueued = false;
                play();
            }
        };

        lastPlayTime = 0;
        // Registered with the context in start() and removed in stop(); it mirrors the activity's
        // pause state into isSuspended.
        pauseResumeListener = new IPauseResumeListener() {

            @Override
            public void onResume() {
                logTrace("**********on state resume");
                isSuspended = false;

                if (player != null) {
                    // If a video has already started, it is resumed in place. Otherwise play()
                    // loads from the beginning, subject to the guard delay.
                    if (isPlayStarted) {
                        hideError();
                        player.play();
                    }
                    else {
                        play();
                    }
                }
            }

            @Override
            public void onPause() {
                logTrace("**********on state pause");
                isSuspended = true;

                // Any pending retry is dropped while paused; onResume restarts playback itself.
                cancelRetry();
            }
        };

        // Set before createView so the id is in place whenever initialization later calls play().
        this.videoId = videoId;

        createView(context);
    }

    public IYoutubeView.YoutubeErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(IYoutubeView.YoutubeErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public YouTubePlayer getPlayer() {
        return player;
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean isNetError() {
        return isNetError;
    }

    public boolean isError() {
        return isError;
    }

    public boolean isPlayStarted() {
        return isPlayStarted;
    }

    public boolean isSuspended() {
        return isSuspended;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void createView(Context context) {
        // Clears existing children so repeated calls leave exactly one player view.
        removeAllViews();
        playerView = createPlayerView(context);
        addView(playerView);
    }

    public YouTubePlayerView createPlayerView(Context context) {
        logTrace("createView");

        // If the context is not a YouTubeBaseActivity, the app's current player activity is used
        // when there is one; otherwise the given context is kept.
        if (!(context instanceof YouTubeBaseActivity)) {
            Activity act = AndroidAppContext.getInstance().getCurrentPlayer();
            if (act != null) context = act;
        }

        playerView = new YouTubePlayerView(context);
        // Initialization is asynchronous; the listener forwards the first result to this view.
        playerView.initialize("YOUR_YOUTUBE_API_KEY", new OnInitializedListener(this));

        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        playerView.setLayoutParams(vp);

        return playerView;
    }

    private void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        logTrace("player onInitializationSuccess wasRestored=" + wasRestored);

        // The view was destroyed before initialization finished, so the player is released and
        // never stored.
        if (isTerminated) {
            player.release();
            return;
        }

        this.player = player;

        isInitialized = true;
        // For a restored player, the style and listeners are not applied here and play() is not
        // called.
        if (!wasRestored) {
            this.player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            this.player.setPlayerStateChangeListener(new PlayerStateChangeListener());
            this.player.setPlaybackEventListener(playbackListener);
            play();
        }
    }

    private void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        String errorStr;
        // Turns the failure into text for the user; any unlisted result shows its enum name.
        switch (error) {
            case CLIENT_LIBRARY_UPDATE_REQUIRED:
                errorStr = "Player is out of date (library upgrade required)";
                break;
            case DEVELOPER_KEY_INVALID:
                errorStr = "Player is out of date (key is not valid)";
                break;
            case ERROR_CONNECTING_TO_SERVICE:
                errorStr = "Error connecting to YouTube service, try to restart device and/or reinstall YouTube";
                break;
            case INVALID_APPLICATION_SIGNATURE:
                errorStr = "Player is out of date (app signature is not valid)";
                break;
            case NETWORK_ERROR:
                errorStr = "Network error";
                break;
            case SERVICE_DISABLED:
                errorStr = "YouTube is disabled on device";
                break;
            case SERVICE_INVALID:
                errorStr = "YouTube version is not valid, please upgrade";
                break;
            case SERVICE_MISSING:
                errorStr = "YouTube app on device is not installed or out of date, please install";
                break;
            case SERVICE_VERSION_UPDATE_REQUIRED:
                errorStr = "YouTube app on device is out of date, please upgrade";
                break;
            default:
                errorStr = "YouTube internal error (" + error.name() + ")";
                break;
        }

        showError(errorStr);
        // No retry is scheduled for an initialization failure; hasError() now returns true, which
        // also blocks the loop restart in onVideoEnded.
        isError = true;
    }

    protected void schedulePlayRetry(int delay) {
        // Stopped or suspended views never queue a retry; otherwise a retry that is already queued
        // is not posted a second time.
        if(isStopped || isSuspended) {
            logTrace("schedulePlayRetry - stopped or suspended, skip");
        }
        else if (!isPlayRetryQueued) {
            logTrace("schedulePlayRetry");
            isPlayRetryQueued = true;
            postDelayed(playRetryRunner, delay);
        }
        else {
            logTrace("schedulePlayRetry - already queued, skip");
        }
    }

    public boolean hasError() {
        return isError || isNetError ;
    }

    private void showError(String error) {
        if (errorListener != null) errorListener.onShowError(error);

        // Hides the whole view while an error is shown; hideError() makes it visible again.
        setVisibility(View.GONE);

        logTrace("SHWERR " + error);
    }

    private void hideError() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }

        // Passing null to the listener clears the error text it was given.
        if (errorListener != null) errorListener.onShowError(null);

        isError = false;
        isNetError = false;

        logTrace("HIDERR ");
    }

    private void play() {
        // Example: if play() runs at 10000 ms and lastPlayTime is 7000, the 3000 ms gap is not
        // over 4000, so a retry is posted for 14000. At 14000 the gap is 7000 and the content
        // loads.
        if (isStopped || isSuspended) {
            return;
        }
        logTrace("play()");

        // Any shown error is cleared before each attempt, so a retry after a network error makes
        // the view visible again.
        hideError();

        long curTime = SystemClock.elapsedRealtime();

        if(curTime - lastPlayTime > PLAY_GUARD__DELAY) {
            lastPlayTime = SystemClock.elapsedRealtime();
            if (!videoId.startsWith("PL")) {
                player.loadVideo(videoId);
            } else {
                player.loadPlaylist(videoId);
            }
        }
        else {
            logTrace("!!play re-invoked in less than " + PLAY_GUARD__DELAY + " sec, scheduling re-invoke");
            schedulePlayRetry(PLAY_GUARD__DELAY);
        }
    }

    private void cancelRetry() {
        removeCallbacks(playRetryRunner);
        isPlayRetryQueued = false;
    }

    public void start() {
        // Acts only when stopped, so repeated calls don't register the listener twice.
        if (isStopped) {
            logTrace("YouTubeView start");

            if (getContext() instanceof IPlayStateDispatcher) {
                IPlayStateDispatcher playStateDispatcher = (IPlayStateDispatcher) getContext();
                // The initial pause state comes from the dispatcher, so starting while the
                // activity is paused waits for onResume.
                isSuspended = playStateDispatcher.isPaused();

                playStateDispatcher.addPauseResumeListener(pauseResumeListener);
            }

            isStopped = false;

            // player is null while initialization is pending; onInitializationSuccess then calls
            // play() itself.
            if (player != null && !player.isPlaying()) {
                play();
            }
        }
    }

    public void stop() {
        // Order: mark stopped, drop any pending retry, unregister from the dispatcher, then pause
        // the player.
        if (!isStopped) {
            isStopped = true;
            logTrace("YouTubeView stop");

            cancelRetry();

            if (getContext() instanceof IPlayStateDispatcher) {
                IPlayStateDispatcher playStateDispatcher = (IPlayStateDispatcher) getContext();
                playStateDispatcher.removePauseResumeListener(pauseResumeListener);
            }

            if (player != null) {
                player.pause();
            }
        }
    }

    public void destroy() {
        logTrace("YouTubeView destroy");
        // Stopping first removes the pause/resume listener and any pending retry before references
        // are cleared.
        if (!isStopped) stop();

        if (playerView != null) {
            removeView(playerView);

            if (this.player != null) {
                this.player.setPlayerStateChangeListener(null);
                this.player.release();
            }

            player = null;
            playerView = null;
            errorListener = null;
            pauseResumeListener = null;
            playRetryRunner = null;
        }

        // Set even when no player view exists, so a late initialization success still releases its
        // player.
        isTerminated = true;
    }

    public YoutubeViewBridge getYouTubeViewBridge() {
        return viewBridge;
    }

    public void logTrace(String msg) {
        if (isTraceEnabled) AppContext.logger().trace(getClass().getSimpleName(), msg);
    }

    //
    // YoutubeViewBridge
    //

    public static class YoutubeViewBridge extends RegionViewBridge implements IYoutubeView {
        private YoutubeView view;

        public YoutubeViewBridge(YoutubeView view) {
            super(view);
            this.view = view;
        }

        public void setErrorListener(YoutubeErrorListener errorListener) {
            view.setErrorListener(errorListener);
        }

        @Override
        public void start() {
            view.start();
        }

        @Override
        public void stop() {
            view.stop();
        }

        @Override
        public void destroy() {
            view.destroy();
        }

        @Override
        public String videoId() {
            return view.getVideoId();
        }

        @Override
        public boolean isOverlay() {
            // Reports this view as an overlay to the bridge's callers.
            return true;
        }

        @Override
        public void setBackground(IFillData fill, IStrokeData frame) {
            super.setBackground(fill, frame);

            // When a frame is given, the player is inset by 1 pixel on each side.
            if (frame != null) {
                int padding = 1;
                view.setPadding(padding, padding, padding, padding);
            }
        }
    }

    //
    // OnInitializedListener
    //

    static class OnInitializedListener implements YouTubePlayer.OnInitializedListener {

        YoutubeView youtubeView;

        public OnInitializedListener(YoutubeView youtubeView) {
            this.youtubeView = youtubeView;
        }

        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
            // The reference is cleared after the first callback, so later callbacks are ignored
            // and the listener no longer holds the view.
            if(youtubeView != null) youtubeView.onInitializationSuccess(provider, player, wasRestored);
            youtubeView = null;
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
            if(youtubeView != null) youtubeView.onInitializationFailure(provider, error);
            youtubeView = null;
        }
    }

    //
    // PlayerStateChangeListener
    //

    private class PlayerStateChangeListener implements YouTubePlayer.PlayerStateChangeListener {

        @Override
        public void onVideoStarted() {
            isPlayStarted = true;
            logTrace("----started");
        }

        @Override
        public void onVideoEnded() {
            logTrace("----ended");

            // hasNext() is false at the end of a single video or the last playlist item, so the
            // content loops only then, and only when not stopped, suspended or in error.
            if (player != null
                    && !player.hasNext()
                    && !isStopped
                    && !hasError()
                    && !isSuspended) {

                // Reset so that a later onResume reloads through play() instead of calling
                // player.play().
                isPlayStarted = false;

                logTrace("video or playlist ended, restarting");
                play();
            }
        }

        @Override
        public void onLoading() {
            logTrace("----loading");
        }

        @Override
        public void onLoaded(String url) {
            logTrace("----loaded " + url);
        }

        @Override
        public void onError(com.google.android.youtube.player.YouTubePlayer.ErrorReason errorReason) {
            isError = true;

            String errorText = getErrorText(errorReason);
            showError(errorText);

            // Only reasons classed as network errors schedule a retry; other errors stay until
            // play() runs again and hideError() clears them.
            isNetError = isNetworkError(errorReason);

            if (isNetError) {
                schedulePlayRetry(RETRY_DELAY);
            }
        }

        @Override
        public void onAdStarted() {
        }

        /**
         * Any reason not listed here falls to the default text, which promises a retry and matches
         * isNetworkError returning true.
         */
        private String getErrorText(com.google.android.youtube.player.YouTubePlayer.ErrorReason errorReason) {
            switch (errorReason) {
                case NOT_PLAYABLE:
                    return "Content is not playable";
                case BLOCKED_FOR_APP:
                    return "Blocked";
                case UNAUTHORIZED_OVERLAY:
                    return "Some content is above YouTube, ensure is on top and inside screen";
                case USER_DECLINED_RESTRICTED_CONTENT:
                    return "The owner is restricted this content";
                case USER_DECLINED_HIGH_BANDWIDTH:
                    return "The owner is restricted bandwidth for this content";
                case EMBEDDING_DISABLED:
                    return "Embedding is disabled for the movie";
                case PLAYER_VIEW_TOO_SMALL:
                    return "Widget size is too small for YouTube";
                case EMPTY_PLAYLIST:
                    return "Playlist is empty";
                case AUTOPLAY_DISABLED:
                    return "Autoplay is disabled";
                default:
                    return "Network or service error, will retry later";
            }
        }

        /**
         * Must stay in step with getErrorText: every reason with specific text is non-network, and
         * every other reason is retried after RETRY_DELAY.
         */
        private boolean isNetworkError(YouTubePlayer.ErrorReason errorReason) {
            switch (errorReason) {
                case NOT_PLAYABLE:
                case BLOCKED_FOR_APP:
                case UNAUTHORIZED_OVERLAY:
                case USER_DECLINED_RESTRICTED_CONTENT:
                case USER_DECLINED_HIGH_BANDWIDTH:
                case EMBEDDING_DISABLED:
                case PLAYER_VIEW_TOO_SMALL:
                case EMPTY_PLAYLIST:
                case AUTOPLAY_DISABLED:
                    return false;
                default:
                    return true;
            }
        }

    }
}
