/*
 * Declares how the player core builds on-screen elements without handling platform types. Each
 * create method takes the parent view the new element will live in and returns a core interface,
 * such as a text, video, web, box or capture view. Besides views, it makes presenter transitions,
 * animation factories and slideshow backgrounds, shows short notifications and launches external
 * applications.
 */
package com.evbetia.player.platform;

import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.touch.data.TouchOpenApplicationAdditParamsModel;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.transition.IPresenterTransition;
import com.evbetia.player.ui.transition.animation.IAnimationFactory;
import com.evbetia.player.ui.view.FileImageViewOptions;
import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IFileImageView;
import com.evbetia.player.ui.view.ILoadingView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.IRollingTextPresenter;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.ITextView;
import com.evbetia.player.ui.view.IVideoPresenterView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;
import com.evbetia.player.ui.view.IWebVideoPageView;
import com.evbetia.player.ui.view.IYoutubeView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

import java.io.File;
import java.util.List;

/**
 * Creates the platform's views, transitions and animations. Every view is created in the context
 * of a parent view.
 */
public interface IPlatformUI {
	IFileImageView createFileImageView(IView parent, FileImageViewOptions options);

	/**
	 * A plain container; the overload below also reports the size the container is measured with.
	 */
	IContainerView createContainerView(IView parent);

	/**
	 * @param sizeCallback receives the size the container is measured with
	 */
	IContainerView createContainerView(IView parent, ISizeable sizeCallback);

	ITextView createUITextView(IView parent);

	ITextView createTextDisplay(IView parent, ITextView.TextViewOptions options);

	void showScreenNotification(IView parent, String message);

	/**
	 * Same as the overload above, with an explicit color for the notification.
	 */
	void showScreenNotification(IView parent, String message, int color);

	ILoadingView createLoadingView(IView parent);

	IModelLoadingView createModelLoadingView(IView parent);

	/**
	 * Plays the given local media file.
	 */
	IVideoPresenterView createVideoView(IView parent, File contentFile);

	IYoutubeView createYoutubeView(IView parent, String youtubeId);

	IWebPageView createWebPageView(IView parent, String url);

	IWebVideoPageView createWebVideoPageView(IView parent, boolean showDebugBox);

	IBoxView createVBox(IView parent);

	IBoxView createHBox(IView parent);

	IRollingTextPresenter createRollingTextPresenter(IView parent, RollingTextWidgetModel<?> model, PointF displayScale);

	/**
	 * Sets the color shown behind a view during a transition.
	 */
	void setTransitionBackgound(IView view, int color);

	Rect getFullScreenPixelRect(IView viewCtx);

	/**
	 * @return a platform background for a slideshow item: the fill, or without one a snapshot of
	 * the player view behind the slideshow
	 */
	Object createSlideshowItemBackground(IView slideShowView, float ssLeft, float ssTop, float w, float h, IFillData fillData, IView playerView, float scaleX, float scaleY);

	/**
	 * Frees a background returned by createSlideshowItemBackground; the core sees that background
	 * only as an Object, so it must hand it back here to release it.
	 */
	void destroyBackground(Object background);

	IPresenterTransition createPresenterTransition();

	/**
	 * Like the overload above, with the background color to show during the transition.
	 */
	IPresenterTransition createPresenterTransition(int backgroundColor);

	/**
	 * Unlike the other factories, this one requires the parent to be a container view.
	 */
	InputCaptureView createVideoCaptureView(IContainerView parent, InputCapture.CaptureViewParams params);

	IAnimationFactory createAnimationFactory();

	/**
	 * absolutePath locates the application to open; additionalParameters carry extra settings for
	 * its launch.
	 */
	void openExternalApplication(String absolutePath, List<TouchOpenApplicationAdditParamsModel> additionalParameters);
}
