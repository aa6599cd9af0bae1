/*
 * Plays one screen: on the first model update it builds a ScreenPresenter inside this presenter's
 * container view, sizes it and attaches the stored finish and play listeners, and afterwards
 * relays start, stop, sizing, slide navigation and play reports through it. Listeners registered
 * before the screen presenter exists are kept in lists and replayed when it is created, so
 * registering them before the model update is fine. A loading view is added or removed as the
 * model's loading state changes. Two web popups, a click-triggered page popup and a widget popup,
 * suspend the screen presenter and app bar hiding while shown and resume both on dismissal, using
 * timers posted on the view.
 */
package com.evbetia.player.ui;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.event.EventsHandler;
import com.evbetia.player.app.report.IReportManager;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenModel;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.WebPopupData;
import com.evbetia.player.model.widget.base.WebPopupProperties;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IModelLoadingView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.IWebPageView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

/**
 * Screen player.
 * Creates the screen presenter and its view using data from ScreenPlayerModel
 * Supports start and stop, the loading view and web page popups
 * <p/>
 * All delays are in milliseconds
 *
 * @see com.evbetia.player.model.ScreenPlayerModel
 * @see com.evbetia.player.ui.view.IContainerView
 */

public class ScreenPlayerPresenter extends ModelPresenterBase<ScreenPlayerModel> implements ISizeable {

    /**
     * Created lazily by updateItemView and null until the first model update, which is why most
     * delegating methods check it first.
     */
    ScreenPresenter screenPresenter;
    /**
     * Last size passed to setSize, starting at 0; it is applied to the screen presenter and popups
     * when they are created later.
     */
    int width = 0;
    int height = 0;

    /**
     * Page popup built by prepareWebPagePopup and kept hidden until a click or showWebpagePopup
     * reveals it.
     */
    IWebPageView webPagePopup;

    PlaylistItemPopup itemPopup;
    WebpagePopup widgetWebPagePopup;

    /**
     * Looked up from the Koin container on first getValue; start and stop point it at the current
     * screen presenter or at null.
     */
    private Lazy<EventsHandler> eventsHandler = KoinJavaComponent.inject(EventsHandler.class);

    /**
     * Kept so that listeners added before screenPresenter exists can be attached when it is
     * created.
     */
    List<ScreenPresenter.OnPlaylistFinishListener> onPlaylistFinishListeners;
    List<IPlayListener> playListeners;
    /**
     * A non-null value together with a prepared, hidden popup makes the next click on the screen
     * view open the page popup.
     */
    WebPopupData webPagePopupData;
    /**
     * True while the page popup is open; show and dismiss check it so each suspendAppBarHide is
     * matched by one resumeAppBarHide.
     */
    boolean webPagePopupShown;

    public ScreenPlayerPresenter(IAppContext appContext) {
        this.appContext = appContext;
    }

    public interface IScreenControlHandler {
        void resumeAppBarHide();

        void suspendAppBarHide();
    }

    IScreenControlHandler screenControlHandler;

    IModelLoadingView loadingView;

    @Override
    public void setSize(int width, int height) {
        // Acts only on a real change, so calling setSize(1920, 1080) twice propagates the size
        // once.
        if (width != this.width || height != this.height) {
            appContext.getLogger().debug(this, "setSize. width: " + width + " height: " + height);
            this.width = width;
            this.height = height;
            if (screenPresenter != null) {
                screenPresenter.setSize(width, height);
            }
            if (itemPopup != null)
                itemPopup.updateScreenSize();

            // Only a visible page popup is resized here.
            if (webPagePopup != null && webPagePopup.isVisible()) {
                webPagePopup.setDimensions(width, height);
            }
            if (widgetWebPagePopup != null) {
                widgetWebPagePopup.updateSize(width, height);
            }
        }
    }


    @Override
    public void updateItemView(ModelUpdateInfo<? extends ScreenPlayerModel> updateInfo) {
        AppContext.logger().trace(this, "updateItemView");
        IContainerView screenView = getPresenterView();

        // The screen presenter is built once; later model updates leave it as it is.
        if (screenPresenter == null) {
            screenPresenter = new ScreenPresenter(this);

            if (onPlaylistFinishListeners != null && !onPlaylistFinishListeners.isEmpty()) {
                for (ScreenPresenter.OnPlaylistFinishListener listener : onPlaylistFinishListeners) {
                    screenPresenter.addOnFinishListener(listener);
                }
            }

            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener playListener : playListeners) {
                    screenPresenter.addPlayListener(playListener);
                }
            }

            // The stored size is applied before createView, so the view is created with the
            // current dimensions.
            screenPresenter.setSize(width, height);
            screenView.addView(screenPresenter.createView(screenView, updateInfo.getSource().getScreen()));

            // Clicks on the screen view go to onClickEvent, which may open the prepared page
            // popup.
            screenPresenter.getView().addOnClickListener(this::onClickEvent);
        }
    }

    @Override
    public void updateLoadingView() {
        final ScreenPlayerModel screenPlayer = getModel();

        // The loading view is dropped when loading is complete with no elements still loading,
        // when the model has an error, or when the model asks to hide loading.
        if ((screenPlayer.isLoadComplete() && !screenPlayer.isLoadingElements())
                || screenPlayer.hasError()
                || screenPlayer.isHideLoading()) {
            if (isLogTrace()) {
                logTrace(StringUtils.join(new String[]{
                        "updateLoadingView ignored, reasons:",
                        "screen.isLoadComplete() == " + screenPlayer.isLoadComplete(),
                        "screen.isLoadingElements() == " + screenPlayer.isLoadingElements(),
                        "screen.hasError() == " + screenPlayer.hasError(),
                        "screen.isHideLoading() == " + screenPlayer.isHideLoading()
                }));
            }
            // Nothing is loading any more (or loading info is not wanted),
            // so destroy the loading view
            if (loadingView != null) {
                loadingView.removeFromParent();
                loadingView = null;
            }
        } else {
            if (isLogDebug()) {
                logDebug("updateLoadingView isLoadingElements=" + screenPlayer.isLoadingElements() + " playlist sz=" + screenPlayer.getLoadingElementList().size());
            }
            // If it's loading display all loading info
            if (loadingView == null) {
                // Created once and reused; later calls only refresh its list.
                loadingView = Platform.UI.createModelLoadingView(getPresenterView());
                getPresenterView().addView(loadingView);
            }
            final List<ModelLoadInfo> loadingList = screenPlayer.getLoadingElementList();
            loadingView.setLoadingList(loadingList);
        }
    }

    @Override
    public IContainerView createPresenterView(IView contextView) {
        return Platform.UI.createContainerView(contextView, this);
    }

    /**
     * Stores the listener for a screen presenter created later and attaches it at once if one
     * already exists; adding the same listener twice stores it twice.
     */
    public synchronized void addOnFinishListener(ScreenPresenter.OnPlaylistFinishListener finishListener) {
        if (onPlaylistFinishListeners == null) {
            onPlaylistFinishListeners = new ArrayList<>(1);
        }
        onPlaylistFinishListeners.add(finishListener);
        if (screenPresenter != null) {
            screenPresenter.addOnFinishListener(finishListener);
        }
    }

    /**
     * Removes the first stored occurrence and detaches it from the live screen presenter, if there
     * is one.
     */
    public synchronized void removeOnFinishListener(ScreenPresenter.OnPlaylistFinishListener finishListener) {
        if (onPlaylistFinishListeners != null) {
            onPlaylistFinishListeners.remove(finishListener);
        }
        if (screenPresenter != null) {
            screenPresenter.removeOnFinishListener(finishListener);
        }
    }

    /**
     * Same pattern as the finish listeners: stored for later replay and attached immediately when
     * the screen presenter exists.
     */
    public void addPlayListener(IPlayListener playListener) {
        if (playListeners == null) {
            playListeners = new ArrayList<>(1);
        }
        playListeners.add(playListener);
        if (screenPresenter != null) {
            screenPresenter.addPlayListener(playListener);
        }
    }

    public void removePlayListener(IPlayListener playListener) {
        if (playListeners != null) {
            playListeners.remove(playListener);
        }
        if (screenPresenter != null) {
            screenPresenter.removePlayListener(playListener);
        }
    }

    /**
     * Does nothing when already started; otherwise runs the base start, hands the screen presenter
     * to the events handler, starts it, records the screen start time and calls onScreenStart on
     * each play listener.
     */
    public void start() {
        if (!isStarted()) {
            if (isLogDebug()) {
                logDebug("Screen start" + (isStarted() ? " (already started)" : ""));
            }
            super.start();
            // If no model update has happened yet, screenPresenter is still null and the events
            // handler receives null.
            eventsHandler.getValue().setPlaylistPresenter(screenPresenter);
            if (screenPresenter != null) {
                screenPresenter.start();
            }

            getAppContext().getPlayerStatus().setScreenStartTime();

            if (playListeners != null && !playListeners.isEmpty()) {
                for (IPlayListener playListener : playListeners) {
                    playListener.onScreenStart(this);
                }
            }

        }

    }

    /**
     * The screen presenter is stopped and the events handler cleared only when started, but popups
     * are closed and pending dismiss timers cancelled on every call.
     */
    public void stop() {
        if (isStarted()) {
            if (isLogDebug()) {
                logDebug("Screen stop" + (!isStarted() ? " (already stopped)" : ""));
            }

            if (screenPresenter != null) {
                screenPresenter.stop();
            }
            // The events handler is cleared before the base stop runs.
            eventsHandler.getValue().setPlaylistPresenter(null);
            super.stop();
        }
        if (itemPopup != null) {
            itemPopup.close(null);
            itemPopup = null;
        }
        if (webPagePopup != null) {
            // The page is blanked before the view is detached and dropped.
            webPagePopup.loadUrl("about:blank");
            webPagePopup.removeFromParent();
            webPagePopup = null;
        }
        if (getView() != null) {
            getView().removeCallbacks(popupDismissHandler);
            getView().removeCallbacks(popupDismissOnInactivityHandler);
        }
        // App bar hiding is resumed only if the page popup was open, matching the suspend in
        // showWebpagePopup.
        if (webPagePopupShown) {
            webPagePopupShown = false;
            getControlHandler().resumeAppBarHide();
        }
        if (widgetWebPagePopup != null) {
            widgetWebPagePopup.cleanup();
            widgetWebPagePopup = null;
        }
    }

    /**
     * Adds the company and screen keys of the current screen model to the given values and sends a
     * widget play report; nothing is sent while no model is set.
     */
    public void reportWidgetPlay(
            final String mainPlaylistKey, String playlistKey,
            final String creativeKey,
            final String mediaKey, final String mediaType, final String widgetName,
            final int w, final int h, final String flags,
            final long duration,
            final int count, int clickCount, ImpressionData impressionData) {
        ScreenPlayerModel model = getModel();
        if (model != null) {
            ScreenModel screen = getModel().getScreen();
            getAppContext().getReportManager().reportWidgetPlay(
                    new IReportManager.WidgetPlayReport(screen.getCompanyKey(), screen.getScreenKey(),
                            mainPlaylistKey, playlistKey,
                            creativeKey, mediaKey,
                            mediaType, widgetName,
                            w, h, flags,
                            duration, count, clickCount),
                    impressionData);
        }
    }

    /**
     * Same as reportWidgetPlay for a plain item, using the screen's company and screen keys;
     * skipped when no model is set.
     */
    public void reportItemPlay(String mainPlaylistKey, String playlistKey, String creativeKey, String mediaKey, String mediaType, long duration, int count, ImpressionData impressionData) {
        ScreenPlayerModel model = getModel();
        if (model != null) {
            ScreenModel screen = getModel().getScreen();
            getAppContext().getReportManager().reportItemPlay(
                    new IReportManager.ItemPlayReport(screen.getCompanyKey(), screen.getScreenKey(), mainPlaylistKey, playlistKey, creativeKey, mediaKey, mediaType, duration, count),
                    impressionData);
        }
    }


    /**
     * The event is reported under the screen player model's key, and is skipped when no model is
     * set.
     */
    public void reportEvent(String eventType, long count) {
        ScreenPlayerModel model = getModel();
        if (model != null) {
            getAppContext().getReportManager().reportEvent(model.getKey(), eventType, count);
        }
    }

    /**
     * This and the slide controls below forward to the screen presenter and are ignored until it
     * exists.
     */
    public void resetNextItemCountdown() {
        if (screenPresenter != null)
            screenPresenter.resetNextItemCountdown();
    }


    public void switchToNextSlide() {
        if (screenPresenter != null)
            screenPresenter.switchToNextSlide();
    }

    public void switchToPrevSlide() {
        if (screenPresenter != null)
            screenPresenter.switchToPrevSlide();
    }

    public void pauseSlide() {
        if (screenPresenter != null)
            screenPresenter.pauseSlide();
    }

    public void resumeSlide() {
        if (screenPresenter != null)
            screenPresenter.resumeSlide();
    }


    /**
     * Consumes the click only when popup data is set and the prepared popup is hidden; otherwise
     * it returns false.
     */
    public boolean onClickEvent(final IView.TouchEvent event) {
        boolean res = false;
        if (webPagePopupData != null && webPagePopup != null && !webPagePopup.isVisible()) {
            showWebpagePopup();
            res = true;
        }
        return res;
    }

    /**
     * Stores the data even when null; when it has a URL, the existing popup is reused if still
     * attached to this container, otherwise a new one is built, and either way it is hidden and
     * its URL loaded so it is ready before the click.
     */
    public void prepareWebPagePopup(WebPopupData webPopupData) {
        webPagePopupData = webPopupData;
        if (webPopupData != null && webPopupData.getWebPagePopupUrl() != null) {
            // A new popup is built when none exists or the old one no longer has this container as
            // its parent.
            if (webPagePopup == null || webPagePopup.getParent() != getPresenterView()) {
                if (webPagePopup != null) {
                    webPagePopup.removeFromParent();
                }
                webPagePopup = Platform.UI.createWebPageView(getView(), webPopupData.getWebPagePopupUrl());
                webPagePopup.setDisableEvents(false);
                webPagePopup.setDimensions(width, height);
                webPagePopup.setEnableHardwareLayer(true);
                webPagePopup.setEnableTransitionIn(false);
                webPagePopup.setDisableScrollbars(false);
                webPagePopup.setBackgroundColor(0xFFFFFFFF);

                getPresenterView().addView(webPagePopup);


                webPagePopup.addPageListener(new IWebPageView.WebPageListener() {
                    @Override
                    public void onLocationChange(String url) {
                        try {
                            // While the popup is open, moving to a URL other than the popup URL
                            // that matches the dismiss pattern, or any other URL when there is no
                            // pattern, schedules dismissal after the dismiss URL delay; for
                            // example, from the popup URL to another page with no pattern gives a
                            // timed close.
                            if (webPagePopupShown && webPagePopupData != null
                                    && webPagePopup != null && webPagePopup.isVisible()
                            ) {

                                Pattern dismissPattern = webPagePopupData.getDismissUrlPattern();

                                if (!webPagePopupData.getWebPagePopupUrl().equals(url) &&
                                        (dismissPattern == null || dismissPattern.matcher(url).matches())) {
                                    // no need to handle it immediately
                                    // handle with delay instead
                                    dismissWebpagePopupIn(webPagePopupData.getDismissUrlDelay());
                                }
                            } else {
                                // Location changes while the popup is not open call
                                // dismissWebpagePopup, which cancels pending timers and hides only
                                // if the popup is marked shown.
                                dismissWebpagePopup();
                            }
                        } catch (Throwable t) {
                            // Errors are shown as a notification and close the popup only while
                            // started; otherwise they are ignored.
                            if (isStarted()) {
                                showNotification("Popup data error: " + t);
                                t.printStackTrace();
                                dismissWebpagePopup();
                            }
                        }

                    }
                });
            }
            // The page loads hidden and stays hidden until onClickEvent or showWebpagePopup.
            webPagePopup.setVisible(false);
            webPagePopup.setDisplayed(false);
            webPagePopup.loadUrl(webPagePopupData.getWebPagePopupUrl());
        }

    }

    /**
     * Runs only when the popup is not already open; it suspends app bar hiding and the screen
     * presenter, shows the popup and may start the inactivity timer.
     */
    public void showWebpagePopup() {
        if (!webPagePopupShown) {
            webPagePopupShown = true;

            getControlHandler().suspendAppBarHide();
            if (webPagePopup != null) {
                webPagePopup.setVisible(true);
                webPagePopup.setDisplayed(true);


                // A null delay means no inactivity timer is started, so the popup stays until a
                // URL change, an error or stop.
                Long dismissDelay = webPagePopupData.getDismissDelay();
                if (dismissDelay != null)
                    dismissWebPagePopupOnInactivity(dismissDelay);
            }
            screenPresenter.suspend();
        }
    }

    /**
     * The same Runnable instance is kept so removeCallbacks can cancel a pending dismissal.
     */
    final Runnable popupDismissHandler = this::dismissWebpagePopup;

    /**
     * Both dismiss timers are cancelled first; the popup is hidden and app bar hiding and the
     * screen presenter resumed only if it was open, so a second call only cancels timers.
     */
    public void dismissWebpagePopup() {
        if (getView() != null) {
            getView().removeCallbacks(popupDismissHandler);
            getView().removeCallbacks(popupDismissOnInactivityHandler);
        }

        if (webPagePopupShown) {
            webPagePopupShown = false;
            getControlHandler().resumeAppBarHide();
            if (webPagePopup != null) {
                webPagePopup.setVisible(false);
                webPagePopup.setDisplayed(false);
            }
            screenPresenter.resume();
        }
    }

    /**
     * Replaces any pending URL-triggered dismissal, so the delay counts from the latest matching
     * URL change.
     */
    public void dismissWebpagePopupIn(long delay) {
        getView().removeCallbacks(popupDismissHandler);
        getView().postDelayed(popupDismissHandler, delay);
    }

    /**
     * Re-posts itself until the dismiss delay has passed since the last touch: with a 30000 ms
     * delay and the last touch at 100000, a run at 120000 finds 10000 left and re-posts for 10 s,
     * and a run at 130000 dismisses.
     */
    final Runnable popupDismissOnInactivityHandler = new Runnable() {
        @Override
        public void run() {
            if (webPagePopup != null) {
                long timeLeft = webPagePopup.getLastTouchTimestamp() + webPagePopupData.getDismissDelay() - System.currentTimeMillis();
                if (timeLeft > 0) {
                    //still time left until next dismiss request
                    getView().removeCallbacks(this);
                    getView().postDelayed(this, timeLeft);
                } else {
                    //dismiss
                    dismissWebpagePopup();
                }
            }
        }
    };

    /**
     * Starts the first inactivity check after the given delay, replacing any pending one.
     */
    public void dismissWebPagePopupOnInactivity(long delay) {
        getView().removeCallbacks(popupDismissOnInactivityHandler);
        getView().postDelayed(popupDismissOnInactivityHandler, delay);
    }

    /**
     * Installs a no-op handler when none was set, so callers can use the result without a null
     * check.
     */
    public IScreenControlHandler getControlHandler() {
        if (screenControlHandler == null) {
            screenControlHandler = new IScreenControlHandler() {
                public void suspendAppBarHide() {
                }

                public void resumeAppBarHide() {
                }
            };
        }
        return screenControlHandler;
    }

    public void setControlHandler(IScreenControlHandler controlHandler) {
        this.screenControlHandler = controlHandler;
    }

    /**
     * The widget popup is built once with the current size; its dismiss listener resumes app bar
     * hiding and the screen presenter, undoing showWidgetWebpagePopup.
     */
    public void prepareWidgetWebPagePopup() {
        if (widgetWebPagePopup == null) {
            widgetWebPagePopup = new WebpagePopup();
            widgetWebPagePopup.create(this, width, height);
            widgetWebPagePopup.setPopupListener(
                    new WebpagePopup.WebPopupListener() {
                        public void onDismiss() {
                            getControlHandler().resumeAppBarHide();
                            screenPresenter.resume();
                        }

                    });

        }
    }

    /**
     * Creates the widget popup if needed, shows it, then suspends the screen presenter and app bar
     * hiding until its dismiss listener runs.
     */
    public void showWidgetWebpagePopup(WebPopupProperties popupProperties) {
        prepareWidgetWebPagePopup();
        widgetWebPagePopup.show(popupProperties);
        screenPresenter.suspend();
        getControlHandler().suspendAppBarHide();
    }

    /**
     * Returns null when not started; the item popup holder is created on first use.
     */
    public PlaylistItemPresenter<?> showItemPopup(PlaylistItem<?> item) {
        PlaylistItemPresenter<?> res = null;
        if (this.isStarted()) {
            if (itemPopup == null)
                itemPopup = new PlaylistItemPopup();
            res = itemPopup.show(this, item);
        }
        return res;
    }

    /**
     * The given presenter is passed to the popup's close; stop passes null.
     */
    public void closePopup(PlaylistItemPresenter<?> popupPresenter) {
        if (itemPopup != null) {
            itemPopup.close(popupPresenter);
        }
    }

}
