/*
 * Defines the control surface of a view that plays a single video file. The caller sets a path,
 * listeners, looping, volume and a cover, then calls start, pause, rewind or stopPlayback.
 * Completion and errors come back through the MediaPlayer listener types. The cover listener
 * reports when the first frames should be visible, so a cover can be removed. The last group
 * mirrors Android View members, so callers can place and show the player through this interface
 * alone.
 */
package com.evbetia.player.platform.impl.ui.view.video;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.ViewParent;

/**
 * An Android view that plays one video file. The listeners are the MediaPlayer ones; players not
 * based on MediaPlayer pass a stand-in player object.
 */
public interface IVideoPlayerView {

	/**
	 * Lets the owner hide its own cover once the view decides playback has visibly begun.
	 */
	interface OnCoverRemoveListener {
		/**
		 * Called when the video shows its first frames and a cover over it can go
		 */
		void onCoverRemove(IVideoPlayerView view);
	}

	void setVideoPath(String absolutePath);

	void start();

	void pause();

	void stopPlayback();

	/**
	 * Plays again from the start
	 */
	void rewind();

	int getCurrentPosition();

	/**
	 * Returns remaining playback time in ms.
	 */
	int getTimeLeftMilliseconds();

	int getVideoWidth();

	int getVideoHeight();

	void setLooping(boolean looping);

	void setVolume(float volume);

	/**
	 * When set, the view's shape follows the video's aspect ratio.
	 */
	void setKeepAspectRatio(boolean keepAspectRatio);

	void setForceMeasureByLayout(boolean forceMeasureByLayout);

	/**
	 * @param bitmap frame shown until the video plays, or null for none
	 */
	void setCover(Bitmap bitmap);

	void setTransitionDrawable(Drawable drawable);

	/**
	 * Sets how the start of the video is watched: delay between checks and number of frames
	 */
	void setMonitorParams(boolean isAuto, int delayMs, int frameCount);

	/**
	 * Each listener receives the player's own callbacks. Set these before the video starts so no
	 * early event is lost.
	 */
	void setOnPreparedListener(MediaPlayer.OnPreparedListener l);

	void setOnCompletionListener(MediaPlayer.OnCompletionListener l);

	void setOnErrorListener(MediaPlayer.OnErrorListener l);

	void setOnCoverRemoveListener(OnCoverRemoveListener onCoverRemoveListener);

	// members of android.view.View / SurfaceView used on the player view

	ViewParent getParent();

	float getAlpha();

	void setAlpha(float alpha);

	void setVisibility(int visibility);

	void setFocusable(boolean focusable);

	boolean postDelayed(Runnable action, long delayMillis);

	void setZOrderOnTop(boolean onTop);

	void setZOrderMediaOverlay(boolean isMediaOverlay);
}
