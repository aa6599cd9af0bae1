/*
 * Top widget of a widget tree. It fits the model's design size into the container, applies the
 * resulting scale and position to the presenter view, and passes a combined LayoutScale to the
 * children through the container base class. setSize and updateLayout both lead to setScale, which
 * uses getContainerRect; the alignment fields that getContainerRect reads are only assigned in
 * updateItemView. The widget also relays play reports and slide switching to the parent presenter
 * and places overlays in screen pixels. Transition slaves are grouped by master id, so a master's
 * transition starts all its slaves with one shared sync object.
 */
package com.evbetia.player.ui.widget;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ScreenPlayerPresenter;
import com.evbetia.player.ui.ScreenPresenter;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.transition.ITransitionMasterSlave;
import com.evbetia.player.ui.transition.ITransitionMasterSlaveSync;
import com.evbetia.player.ui.transition.TransitionMasterSlaveSync;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.ISizeable;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.view.ScaleAlignment;
import com.evbetia.player.ui.widget.actions.ActionsHandler;
import com.evbetia.player.ui.widget.base.ContainerWidget;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.util.OsUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class RootWidget extends ContainerWidget<RootWidgetModel> implements ISizeable {

    /**
     * Result of fitting the model into a container. rootOffset is the model's top-left in
     * container pixels. rootTranslate is the position passed to the presenter view, which adds
     * half of the size change caused by scaling. scaleX and scaleY are the factors for each axis.
     */
    public static class ScreenRect {
        public float rootOffsetLeft = 0;
        public float rootOffsetTop = 0;

        public float rootTranslateLeft = 0;
        public float rootTranslateTop = 0;

        public float scaleX = 1;
        public float scaleY = 1;
    }

    IAppContext appContext;

    CompositeItemPresenter parentPresenter;

    IContainerView parentView;
    IContainerView overlayView;

    /**
     * Last positive size received by setSize; setScale compares it with the model size to decide
     * whether it needs to recompute.
     */
    int containerWidth = 0;
    int containerHeight = 0;

    /**
     * Slaves keyed by the master id they declare; filled by registerAsSlave and read by
     * onMasterSync.
     */
    HashMap<String, ArrayList<ITransitionMasterSlave>> masterToSlaves = new HashMap<>();

    /**
     * Fit computed by setScale for the live container; the offset and scale getters and
     * setOverlayLayout read it.
     */
    ScreenRect screenRect = new ScreenRect();
    ScaleAlignment scaleAlignH;
    ScaleAlignment scaleAlignV;

    private  boolean embeddedRoot = false;
    public long measureCount = 0;
    public long layoutCount = 0;
    public long reqLayoutCount = 0;

    /**
     * This root's own fit combined with parentScale; parentScale comes from an enclosing layout
     * through updateScale and starts as no scale.
     */
    LayoutScale rootLayoutScale = LayoutScale.noScale();
    LayoutScale parentScale = LayoutScale.noScale();
    // Cache screenSize to calculate absolute size of every widget.
    ScreenRect screenSizeRect;

    /**
     * Sets itself as its own root, so descendants that look up the root reach this instance.
     */
    public RootWidget(CompositeItemPresenter parentPresenter, IContainerView parentView, IContainerView overlay) {
        super();
        setRoot(this);

        this.parentPresenter = parentPresenter;
        this.parentView = parentView;
        this.overlayView = overlay;
        this.appContext = AppContext.getInstance();
    }

    public boolean isEmbeddedRoot() {
        return embeddedRoot;
    }

    public void setEmbeddedRoot(boolean embeddedRoot) {
        this.embeddedRoot = embeddedRoot;
    }

    /**
     * Reads embedding and both alignments from the model before the base update, defaulting an
     * unset alignment to FIT_CENTER, so they are in place when the base class handles the update.
     */
    @Override
    public void updateItemView(ModelUpdateInfo<? extends RootWidgetModel> update) {
        RootWidgetModel model = getModel();
        if (model != null) {
            setEmbeddedRoot(model.isEmbeddedContent());
            this.scaleAlignH = model.getScaleAlignH();
            if (scaleAlignH == null) {
                scaleAlignH = ScaleAlignment.FIT_CENTER;
            }
            this.scaleAlignV = model.getScaleAlignV();
            if (scaleAlignV == null) {
                scaleAlignV = ScaleAlignment.FIT_CENTER;
            }
        }
        super.updateItemView(update);
    }

    /**
     * Drops the parent presenter and views after the base teardown, so later play reports do
     * nothing, getOverlay returns null and switchToNextSlide returns false.
     */
    public void destroy() {
        logDebug("root destroy");
        super.destroy();

        this.parentPresenter = null;
        this.parentView = null;
        this.overlayView = null;
    }


    @Override
    public void stop() {
        logDebug("root stop");
        super.stop();
    }


    /**
     * Ignores unchanged, zero or negative sizes. A new size is stored and a rescale is forced, but
     * only once a model and a presenter view exist; otherwise the size waits for the next
     * updateLayout.
     */
    @Override
    public void setSize(int width, int height) {
        if ((containerWidth != width || containerHeight != height) && width > 0 && height > 0) {
            containerWidth = width;
            containerHeight = height;

            if (getModel() != null && getPresenterView() != null) {
                setScale(true);
            }
        }
    }

    public CompositeItemPresenter getParentPresenter() {
        return parentPresenter;
    }

    /**
     * Walks from the parent presenter to the playlist presenter, returning null at the first
     * missing link.
     */
    public ScreenPresenter getPlaylistPresenter() {
        return parentPresenter != null ? parentPresenter.getPlaylistPresenter() : null;
    }

    public ScreenPlayerPresenter getPlayerPresenter() {
        ScreenPresenter sp = getPlaylistPresenter();
        return sp != null ? sp.getPlayerPresenter() : null;
    }

    /**
     * Turns the widget size into whole percentages of the root model size, truncating; e.g. width
     * 480 in a 1920-wide root gives 25. A zero root dimension yields 0 rather than dividing by
     * zero. mediaParams stays empty unless clicks are aggregated, in which case it carries the
     * aggregate name.
     */
    public void reportPlay(String mediaKey, String mediaType, String widgetName, float width, float height, boolean aggregateClicks, String aggregateClickName, long duration, int count, int clickCount, ImpressionData impressionData) {
        if (parentPresenter != null && getModel() != null) {
            int widthPartPercent = getModel().getWidth() != 0 ? (int)(width * 100 / getModel().getWidth()) : 0;
            int heightPartPercent = getModel().getHeight() != 0 ? (int)(height * 100 / getModel().getHeight()) : 0;
            String mediaParams = "";
            if (aggregateClicks) {
                mediaParams += "aggregateClicksName=" + aggregateClickName;
            }
            parentPresenter.reportWidgetPlay(mediaKey, mediaType, widgetName, widthPartPercent, heightPartPercent, mediaParams, duration, count, clickCount, impressionData);
        }
    }

    public boolean isPlayReportEnabled() {
        return parentPresenter != null && parentPresenter.isPlayReportEnabled();
    }

    public IContainerView getOverlay() {
        return overlayView;
    }

    @Override
    public boolean updateLayout(boolean forceUpdate) {
        setScale(forceUpdate);
        return super.updateLayout(forceUpdate);
    }

    public float getRootOffsetLeft() {
        return this.screenRect.rootOffsetLeft;
    }

    public float getRootOffsetTop() {
        return this.screenRect.rootOffsetTop;
    }

    public float getRootScaleX() {
        return this.screenRect.scaleX;
    }

    public float getRootScaleY() {
        return this.screenRect.scaleY;
    }

    /**
     * Skips the work when the container equals the model size, unless the call is forced.
     * Otherwise it fits the model, applies scale and position to the presenter view, and pushes a
     * new LayoutScale only when both factors are positive. Before setSize has supplied a size, the
     * container is 0 by 0, which gives zero scale, so the children keep their previous scale.
     */
    private void setScale(boolean forceUpdate) {
        IContainerView presenterView = getPresenterView();
        if (getModel() != null && presenterView != null) {
            RootWidgetModel model = getModel();
            if (containerWidth != model.width || containerHeight != model.height || forceUpdate) {

                getContainerRect(containerWidth, containerHeight, model.width, model.height, model.keepAspectRatio, screenRect);

                presenterView.setScale(screenRect.scaleX, screenRect.scaleY);
                presenterView.setPosition(screenRect.rootTranslateLeft, screenRect.rootTranslateTop);

                if (screenRect.scaleX > 0 && screenRect.scaleY > 0) {
                    this.rootLayoutScale = LayoutScale.create(screenRect.scaleX, screenRect.scaleY, parentScale, true);
                    // Goes straight to the base implementation, because this class's override
                    // would store the argument as a new parentScale.
                    super.updateScale(rootLayoutScale);
                }
            }
        }
    }

    @Override
    public void updatePosition() {
        // ignore setPosition. Root control position is managed by container
    }

    /**
     * Stores the enclosing scale and recombines it with this root's own factors, carrying over
     * whether the previous root scale was initialised. The children are updated only when both
     * scales are initialised and a presenter view exists.
     */
    @Override
    public void updateScale(LayoutScale scale) {
        this.parentScale = scale;
        this.rootLayoutScale = LayoutScale.create(screenRect.scaleX, screenRect.scaleY, parentScale, rootLayoutScale.isInitialized());
        if (rootLayoutScale.isInitialized() && parentScale.isInitialized() && getPresenterView() != null) {
            super.updateScale(rootLayoutScale);
        }
    }

    public LayoutScale getLayoutScale() {
        return rootLayoutScale;
    }

    @Override
    public void initViewLayout(IContainerView view) {
        view.setDimensions(getModel().width, getModel().height);
        view.setRotation(getModel().rotation);
    }

    @Override
    public boolean isClipChildren() {
        // Clipping is forced on for every platform except Android, where the base setting applies.
        if (!OsUtil.isAndroid()) {
            return true;
        }
        return super.isClipChildren();
    }

    /**
     * Prefers the parent presenter's full-screen rect and falls back to asking the platform UI
     * about this widget's view.
     */
    public Rect getScreenPixelRect() {
        if (getParentPresenter() != null) {
            return getParentPresenter().getFullScreenPixelRect();
        } else {
            return Platform.UI.getFullScreenPixelRect(getView());
        }
    }

    /**
     * Fits the model into the full-screen rect using a fresh ScreenRect, leaving the live
     * screenRect of the presenter view untouched.
     */
    public ScreenRect getFullScreenPixelRect() {
        Rect containerRect = getScreenPixelRect();
        RootWidgetModel model = getModel();

        ScreenRect screenRect = new ScreenRect();

        getContainerRect(containerRect.width(), containerRect.height(), model.width, model.height, model.keepAspectRatio, screenRect);

        return screenRect;
    }

    /**
     * Maps a widget's model rectangle to screen pixels using the fit cached on the first call.
     * E.g. with offset 0,60 and scale 0.5, a widget at 100,200 sized 400x300 gives left 50, top
     * 160, right 250, bottom 310.
     */
    public Rect getFullScreenPixelRect(IWidget<?> widget) {
        if (screenSizeRect == null) {
            screenSizeRect = getFullScreenPixelRect();
        }
        WidgetModel<?> model = (WidgetModel<?>) widget.getModel();
        float left = screenSizeRect.rootOffsetLeft + model.left * screenSizeRect.scaleX;
        float top = screenSizeRect.rootOffsetTop + model.top * screenSizeRect.scaleY;
        return new Rect(Math.round(left), Math.round(top), Math.round(left + model.width * screenSizeRect.scaleX), Math.round(top + model.height * screenSizeRect.scaleY));
    }

    /**
     * Each axis factor is the container size divided by the model size. With keepAspectRatio, the
     * height factor is used when the model scaled by it is narrower than the container, and
     * scaleAlignH places the spare width; otherwise the width factor is used and scaleAlignV
     * places the spare height. E.g. for container 1920x1080 and model 1280x1024, the height factor
     * 1.0547 gives width 1350, which is less than 1920, so both axes use 1.0547 and FIT_CENTER
     * sets the left offset to 285. Without keepAspectRatio each axis stretches on its own and both
     * offsets are 0.
     */
    private final void getContainerRect(int containerWidth, int containerHeight, float modelWidth, float modelHeight, boolean keepAspectRatio, ScreenRect screenRect) {
        float widthS = containerWidth / modelWidth;
        float heightS = containerHeight / modelHeight;

        if (keepAspectRatio) {
            // The 0.001 slack sends an exact fit, where both factors match, to the width branch
            // despite float rounding.
            if (modelWidth * heightS < containerWidth - 0.001) {
                float scaleXY = heightS;
                screenRect.rootOffsetTop = 0;
                screenRect.rootTranslateTop = (modelHeight * heightS - modelHeight) / 2;
                switch (scaleAlignH) {
                    case FIT_START:
                        screenRect.rootOffsetLeft = 0;
                        screenRect.rootTranslateLeft = (modelWidth * scaleXY - modelWidth) / 2;
                        break;
                    case FIT_END:
                        screenRect.rootOffsetLeft = containerWidth - modelWidth * scaleXY;
                        screenRect.rootTranslateLeft = containerWidth - (modelWidth * scaleXY + modelWidth) / 2;
                        break;
                    default:
                        screenRect.rootOffsetLeft = (containerWidth - modelWidth * scaleXY) / 2;
                        // Equals rootOffsetLeft plus half the width gained by scaling, which
                        // reduces to (container minus model)/2; in the example above that is 320.
                        screenRect.rootTranslateLeft = (containerWidth - modelWidth) / 2;
                        break;
                }
                // Both axes end with the same factor, which keeps the aspect ratio.
                widthS = scaleXY;
            } else {
                float scaleXY = widthS;
                screenRect.rootOffsetLeft = 0;
                screenRect.rootTranslateLeft = (modelWidth * scaleXY - modelWidth) / 2;
                switch (scaleAlignV) {
                    case FIT_START:
                        screenRect.rootOffsetTop = 0;
                        screenRect.rootTranslateTop = (modelHeight * scaleXY - modelHeight) / 2;
                        break;
                    case FIT_END:
                        screenRect.rootOffsetTop = containerHeight - modelHeight * scaleXY;
                        screenRect.rootTranslateTop = containerHeight - (modelHeight * scaleXY + modelHeight) / 2;
                        break;
                    default:
                        screenRect.rootOffsetTop = (containerHeight - modelHeight * scaleXY) / 2;
                        screenRect.rootTranslateTop = (containerHeight - modelHeight) / 2;
                        break;
                }
                heightS = scaleXY;
            }
        } else {
            screenRect.rootTranslateLeft = (modelWidth * widthS - modelWidth) / 2;
            screenRect.rootTranslateTop = (modelHeight * heightS - modelHeight) / 2;

            screenRect.rootOffsetLeft = 0;
            screenRect.rootOffsetTop = 0;
        }

        screenRect.scaleX = widthS;
        screenRect.scaleY = heightS;
    }

    /**
     * Slaves with a blank master id are ignored. A slave registered twice appears twice in its
     * list and so starts twice per master sync.
     */
    public synchronized void registerAsSlave(ITransitionMasterSlave slave) {
        if (slave != null && StringUtils.isNotBlank(slave.getMasterId())) {
            if (!masterToSlaves.containsKey(slave.getMasterId())) {
                masterToSlaves.put(slave.getMasterId(), new ArrayList<>());
            }
            ArrayList<ITransitionMasterSlave> slaves = masterToSlaves.get(slave.getMasterId());
            slaves.add(slave);
        }
    }

    /**
     * Looks up slaves by the master's own model id, which has to equal the master id the slaves
     * registered with. One TransitionMasterSlaveSync spans the master and its slaves and is handed
     * to the master first, then to each slave. Locking on the interned id serialises syncs for the
     * same id. Nothing happens when no slave registered for that id.
     */
    public void onMasterSync(ITransitionMasterSlave master, boolean backward) {
        String masterId = master.getModelId();
        if (StringUtils.isNotBlank(masterId) && masterToSlaves.containsKey(masterId)) {
            synchronized (masterId.intern()) {
                ITransitionMasterSlaveSync sync = new TransitionMasterSlaveSync(master, masterToSlaves.get(masterId));
                master.startTransition(sync, backward);

                for (ITransitionMasterSlave slave : masterToSlaves.get(masterId)) {
                    slave.startTransition(sync, backward);
                }
            }
        }
    }

    /**
     * Sizes the overlay as the model size times the root scale. Its position is the model origin
     * converted to root coordinates, scaled, then shifted by the root offset; e.g. origin 100,50
     * with scale 2 and offset 40,0 lands at 240,100.
     */
    public void setOverlayLayout(IView overlay, WidgetModel<?> model) {
        float rootLeft = screenRect.rootOffsetLeft;
        float rootTop = screenRect.rootOffsetTop;
        float scaleX = screenRect.scaleX;
        float scaleY = screenRect.scaleY;

        overlay.setDimensions(model.width * scaleX, model.height * scaleY);

        PointF pos = model.localToRoot(new PointF(0, 0));
        overlay.setPosition(pos.x * scaleX + rootLeft, pos.y * scaleY + rootTop);
    }

    @Override
    public boolean switchToNextSlide() {
        CompositeItemPresenter parent = getParentPresenter();
        if (parent != null) {
            ScreenPresenter presenter = parent.getPlaylistPresenter();
            if (presenter != null && presenter.getCurrentItemPresenter() == parent) {
                presenter.switchToNextSlide();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the model's on-finish actions through a new ActionsHandler bound to this root.
     */
    public void onFinish() {
        new ActionsHandler(getModel(), this).handleOnFinish();
    }

}
