/*
 * Stand-in for the YouTube Android Player API's player interface (a jar no registry here serves):
 * the calls and listeners the player's YoutubeView uses. Nothing implements it here, as the
 * stand-in YouTubePlayerView never initializes a player (there is no YouTube service to play).
 */
package com.google.android.youtube.player;

/**
 * Far fewer methods than the library's interface, which also has cueVideo, seekToMillis, next and
 * others.
 */
public interface YouTubePlayer {

    /**
     * Only CHROMELESS here; the library's PlayerStyle also has DEFAULT and MINIMAL.
     */
    enum PlayerStyle {
        CHROMELESS
    }

    enum ErrorReason {
        EMBEDDING_DISABLED,
        BLOCKED_FOR_APP,
        NOT_PLAYABLE,
        NETWORK_ERROR,
        UNAUTHORIZED_OVERLAY,
        PLAYER_VIEW_TOO_SMALL,
        EMPTY_PLAYLIST,
        AUTOPLAY_DISABLED,
        USER_DECLINED_RESTRICTED_CONTENT,
        USER_DECLINED_HIGH_BANDWIDTH
    }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    void release();

    void loadVideo(String videoId);

    void loadPlaylist(String playlistId);

    void play();

    void pause();

    boolean isPlaying();

    boolean hasNext();

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);
}
