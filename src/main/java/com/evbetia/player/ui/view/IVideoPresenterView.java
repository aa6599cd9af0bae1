/*
 * A video view that drives its own playback, reports playback stages to one listener, and answers
 * whether a transition may enter or leave it. The remaining calls set scale, volume, looping and
 * timing used to place and synchronize playback.
 */
package com.evbetia.player.ui.view;

import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.util.TimeCounter;

import java.io.File;

/**
 * A view that plays one video file.
 */
public interface IVideoPresenterView extends IView {
	interface IVideoPlayerListener {
		void onBeforeStart();

		void onPrepared();

		void onSuspended();

		void onPlayStarting(int width, int height);

		void onPlayEnd(TimeCounter playCounter);

		/**
		 * Besides the text, the error carries two integer codes, what and extra, passed on as
		 * received.
		 */
		void onPlayError(String error, int what, int extra);
	}

	void setPlayListener(IVideoPlayerListener listener);

	void init();

	void suspend(boolean renderCover);

	void beforeStart();

	void start();

	void stop();

	boolean canTransitTo();

	/**
	 * Takes the same renderCover flag as suspend.
	 */
	boolean canTransitFrom(boolean renderCover);

	void setVolume(float volume);

	File getMedia();

	void updateRootScale(float pivotX, float pivotY, float scaleX, float scaleY);

	void setRootScale(float pivotX, float pivotY, float scaleX, float scaleY);

	void setKeepAspectRatio(boolean keepAspectRatio);

	boolean isCreateAheadMode();

	void beforeTransitionTo(TransitionType transitionType);

	void beforeTransitionFrom(TransitionType transitionType);

	void setScaleType(ScaleAlignment scaleX, ScaleAlignment scaleY);

	/**
	 * Remaining play time as whole milliseconds in an int.
	 */
	int getTimeLeftMilliseconds();

	void setTargetStartTime(long targetStartTime);

	long getSyncLatencyOffset();

	void setLooping(boolean looping);
}
