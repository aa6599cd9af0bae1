/*
 * Presents a composite playlist item by hosting a RootWidget built from the item's
 * RootWidgetModel, and hands sizing, start and stop, transitions, auto duration and finish to that
 * widget when one exists, falling back to base behaviour otherwise. updateItemView rebuilds the
 * widget only when the content object changes by identity, placing a content frame and an overlay
 * container in the presenter view. A TimeCounter runs between start and stop, and stop sends an
 * item play report to the screen presenter when reporting is enabled and the counter holds at
 * least one play. Widget play reports pass through reportWidgetPlay, which adds the item's
 * playlist and creative keys.
 */
package com.evbetia.player.ui.item;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.transition.ITransitionable;
import com.evbetia.player.ui.transition.TransitionConf;
import com.evbetia.player.ui.transition.TransitionType;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.util.TimeCounter;

public class CompositeItemPresenter extends PlaylistItemPresenter<CompositeItem> implements ISizeable {

    /**
     * Content object the current rootWidget was built from; updateItemView compares it by
     * identity, so an update carrying the same object leaves the widget alone.
     */
    RootWidgetModel rootWidgetModel;

    /**
     * Last size given through setSize, kept so that a widget built later starts with the same
     * size.
     */
    int width  = 0;
    int height = 0;

    /**
     * Counts plays for the item report; it is reset at start and again after each stop, so each
     * start/stop cycle reports only its own time.
     */
    TimeCounter playCounter = new TimeCounter(2000L);

    RootWidget rootWidget;

    public CompositeItemPresenter(ScreenPresenter screenPresenter) {
        super(screenPresenter);
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends CompositeItem> updateInfo) {

        CompositeItem model = getModel();

        IContainerView presenterView = getPresenterView();

        if (model.playerContent != null) {
            // A different content object, including null, triggers teardown of the old widget and
            // a rebuild; the same object does nothing.
            if (rootWidgetModel != model.playerContent.contentObject) {
                // The old widget is stopped, destroyed and its view removed before the replacement
                // is built, so two widgets are not live in the presenter view at once.
                if (rootWidget != null) {
                    logError("root view expected to be  null, destroying");
                    rootWidget.stop();
                    rootWidget.destroy();
                    presenterView.removeView(rootWidget.getView());
                    rootWidget = null;
                }
                RootWidgetModel root = model.playerContent.contentObject;
                // Stored before the null check, so a null content object is remembered too and a
                // later update with null skips this block.
                rootWidgetModel = root;
                if (root != null) {
                    IContainerView rootFrame = Platform.UI.createContainerView(presenterView);
                    rootFrame.setDimensions(-1.0F, -1.0F);
                    IContainerView overlay = Platform.UI.createContainerView(presenterView);
                    overlay.setDimensions(-1.0F, -1.0F);
                    overlay.setIsOverlay();

                    // The widget receives this presenter, which lets it call back into
                    // reportWidgetPlay.
                    rootWidget = new RootWidget(this, rootFrame, overlay);
                    rootWidget.setSize(width, height);
                    // The widget's own view goes in at index 0 of the content frame.
                    rootFrame.addView(rootWidget.createView(presenterView, root), 0);

                    // The content frame is added before the overlay container.
                    presenterView.addView(rootFrame);
                    presenterView.addView(overlay);
                    // When content arrives while the presenter is already running, the widget and
                    // counter are started here, matching what start() does.
                    if (isStarted()) {
                        rootWidget.start();
                        playCounter.start();
                    }
                }
            }
        }
    }

    @Override
    public void setSize(int width, int height) {
        // Acts only on a real change, and forwards the new size to a widget if one exists.
        if (width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            if (rootWidget != null) {
                rootWidget.setSize(width, height);
            }
        }
    }

    @Override
    public void start() {
        // Reset before super.start so nothing left from an earlier cycle is reported; the counter
        // is started only when a widget exists.
        playCounter.reset();
        super.start();
        if (rootWidget != null) {
            rootWidget.start();
            playCounter.start();
        }
    }

    @Override
    public void stop() {
        playCounter.end();

        // Captured before super.stop so the report depends on whether the presenter was running
        // when stop was called.
        boolean wasStarted = isStarted();
        super.stop();
        if (rootWidget != null) {
            rootWidget.stop();
        }

        PlaylistItem<?> playItem = getModel();
        if (wasStarted && playItem != null) {
            ImpressionData data = playItem.getImpressionData();
            data.enablePlayCount(isPlayReportEnabled());
            // Reports only when the impression data allows it after enablePlayCount is set from
            // isPlayReportEnabled, at least one play was counted and the screen presenter has not
            // been cleared by destroy; the media key is empty and the type is content.
            if (data.isReportingEnabled() && playCounter.getCount() > 0 && screenPresenter != null) {
                screenPresenter.reportItemPlay(
                        playItem.getPlaylistKey(),
                        playItem.getCreativeKey(),
                        "",
                        ImpressionData.MediaTypes.content.name(),
                        playCounter.getTotalTime(),
                        playCounter.getCount(),
                        data
                );
            }
        }

        // Cleared after reporting so the next start begins at zero.
        playCounter.reset();
    }

    @Override
    public void prepareTransitionTo(ITransitionable.OnPrepareListener preparedListener, TransitionType transitionType, TransitionConf transitionConf) {

        // The widget prepares first; its callback forwards this presenter to the caller only when
        // the widget reports itself, and any other presenter is logged without notifying the
        // caller. With no widget the caller is told at once.
        if (rootWidget != null) {
            rootWidget.prepareTransitionTo(preparedPresenter -> {
                if (preparedPresenter == rootWidget) {
                    preparedListener.onPrepared(this);
                } else {
                    logWarning("onPrepared: unexpected presenter " + preparedPresenter);
                }
            }, transitionType, transitionConf);
        } else {
            preparedListener.onPrepared(this);
        }
    }

    @Override
    public void prepareTransitionFrom(ITransitionable.OnSuspendListener suspendListener, TransitionType transitionType) {

        // Same pattern as prepareTransitionTo: the caller hears onSuspended only when the widget
        // itself reports it, or immediately when there is no widget.
        if (rootWidget != null) {
            rootWidget.prepareTransitionFrom(suspendedPresenter -> {
                if (suspendedPresenter == rootWidget) {
                    suspendListener.onSuspended(this);
                } else {
                    logWarning("onSuspended: unexpected presenter " + suspendedPresenter);
                }
            }, transitionType);
        } else {
            suspendListener.onSuspended(this);
        }
    }

    @Override
    public void beforeTransitionFrom(TransitionType transitionType) {
        if (rootWidget != null) {
            rootWidget.beforeTransitionFrom(transitionType);
        }
    }

    @Override
    public void beforeTransitionTo(TransitionType transitionType) {
        if (rootWidget != null) {
            rootWidget.beforeTransitionTo(transitionType);
        }
    }

    @Override
    public boolean canTransitFrom(TransitionType transitionType) {
        // The widget decides whether the transition is allowed; with no widget the base class
        // does.
        if (rootWidget != null) {
            return rootWidget.canTransitFrom(transitionType);
        } else {
            return super.canTransitFrom(transitionType);
        }
    }

    @Override
    public boolean canTransitTo(TransitionType transitionType) {
        if (rootWidget != null) {
            return rootWidget.canTransitTo(transitionType);
        } else {
            return super.canTransitTo(transitionType);
        }
    }

    @Override
    public void destroy() {
        // The widget is destroyed before super.destroy, which clears screenPresenter.
        if (rootWidget != null) {
            rootWidget.destroy();
            rootWidget = null;
        }
        super.destroy();
    }

    @Override
    public long getAutoDuration() {
        if (rootWidget != null) {
            // With no widget this returns 0, the same value as the base default.
            return rootWidget.getAutoDuration();
        } else {
            return 0;
        }
    }

    @Override
    public void onFinish() {
        if (rootWidget != null) {
            rootWidget.onFinish();
        }
    }

    /**
     * Forwards a widget play report with this item's playlist and creative keys; play counting on
     * the given impression data is first set from this item's setting, and unlike the item report
     * no minimum count is checked.
     */
    public void reportWidgetPlay(
            String mediaKey,
            String mediaType,
            String widgetName,
            int width,
            int height,
            String flags,
            long duration,
            int count,
            int clickCount,
            ImpressionData impressionData
    ) {
        CompositeItem model = getModel();

        impressionData.enablePlayCount(isPlayReportEnabled());
        if (impressionData.isReportingEnabled() && screenPresenter != null) {
            screenPresenter.reportWidgetPlay(
                    model.getPlaylistKey(),
                    model.getCreativeKey(),
                    mediaKey,
                    mediaType,
                    widgetName,
                    width,
                    height,
                    flags,
                    duration,
                    count,
                    clickCount,
                    impressionData
            );
        }
    }
}
