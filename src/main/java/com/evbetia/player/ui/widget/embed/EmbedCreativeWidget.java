/*
 * A wrapper widget that embeds another item's content. Its child is an EmbedRootWidget built from
 * the embedded item's root widget model, drawn in this widget's view, with its own overlay frame
 * placed in the outer root's overlay. createChildren builds the embedded root and its frame.
 * updateEmbeddedOverlay adds the frame to the outer overlay once and positions it, and updateScale
 * repeats that positioning before the children are rescaled.
 */
package com.evbetia.player.ui.widget.embed;

import com.evbetia.player.app.report.ImpressionData;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.widget.RootWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.graphics.PointF;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.RootWidget;
import com.evbetia.player.ui.widget.base.IWidgetChild;
import com.evbetia.player.ui.widget.base.LayoutScale;
import com.evbetia.player.ui.widget.base.WrapperWidget;

public class EmbedCreativeWidget extends WrapperWidget<EmbedCreativeWidgetModel> implements IWidgetChild {

    RootWidget embedRoot;
    /**
     * Whether the current overlayFrame is already in the outer root's overlay; it is reset each
     * time a new frame is made.
     */
    boolean isOverlayAdded = false;
    IContainerView overlayFrame;

    @Override
    public boolean childrenListChanged(EmbedCreativeWidgetModel model, EmbedCreativeWidgetModel oldModel) {
        // a changed embedded content root also counts as a children change
        if (super.childrenListChanged(model, oldModel)) {
            return true;
        }
        // This line is reached only when both arguments are the same instance, since the base
        // check returns true otherwise. The deciding test is then whether the live embedRoot still
        // shows the model's current content root.
        RootWidgetModel newEmbedContentRoot = getContentRoot(model.getEmbeddedItem());
        RootWidgetModel oldEmbedContentRoot = getContentRoot(oldModel.getEmbeddedItem());
        return newEmbedContentRoot != oldEmbedContentRoot || (embedRoot != null && embedRoot.getModel() != newEmbedContentRoot);
    }

    public RootWidgetModel getContentRoot(CompositeItem embeddedItem) {

        // Yields null when there is no embedded item or it has no player content.
        return embeddedItem != null && embeddedItem.playerContent != null ?
                embeddedItem.playerContent.contentObject : null;
    }

    @Override
    public void createChildren() {
        CompositeItem embeddedItem = getModel().getEmbeddedItem();
        RootWidget root = getRoot();
        // Without an outer root or loaded content nothing is built, and this widget keeps no
        // children.
        if (root != null && embeddedItem != null && embeddedItem.playerContent != null && embeddedItem.playerContent.contentObject != null) {
            if (this.embedRoot != null) {
                // The notification appears only on a rebuild, when an earlier embedded root
                // exists.
                showNotificationIfEnabled(getModel().getDisplayName() + " has updated ");
            }
            // The previous frame is detached from the outer overlay before its replacement is added.
            if (this.overlayFrame != null) {
                this.overlayFrame.removeFromParent();
            }
            IContainerView overlayFrame = Platform.UI.createContainerView(getPresenterView());
            this.overlayFrame = overlayFrame;
            overlayFrame.setDimensions(-1.0F, -1.0F);
            // Each new overlay frame must be added to the outer overlay.
            isOverlayAdded = false;
            updateEmbeddedOverlay(overlayFrame);
            getPresenterView().setClipChildren(true);
            embedRoot = new EmbedRootWidget(null, getPresenterView(), overlayFrame, embeddedItem.collectStatistics);
            // The embedded root gets the outer root's layout scale and this model's size before
            // its view is created.
            embedRoot.updateScale(root.getLayoutScale());
            embedRoot.setSize((int) getModel().getWidth(), (int) getModel().getHeight());

            IView view = embedRoot.createView(getPresenterView(), embeddedItem.playerContent.contentObject);
            addViewWithMargins(view);
            // Adding it to the shared list lets the base start, stop, destroy and removeChildren
            // reach the embedded root.
            this.getChildren().add(embedRoot);

            // The embedded root is started here only if this widget is already running; otherwise
            // the base start() starts it later.
            if (isStarted()) {
                embedRoot.start();
            }
        }
    }

    private void updateEmbeddedOverlay(IView overlay) {
        RootWidget rootWidget = this.getRoot();
        if (rootWidget != null && rootWidget.getOverlay() != null) {
            if (!isOverlayAdded) {
                isOverlayAdded = true;
                rootWidget.getOverlay().addView(overlay);
            }
            rootWidget.setOverlayLayout(overlay, this.getModel());
        }
    }

    @Override
    public void updateScale(LayoutScale newScale) {
        if (embedRoot != null) {
            // The embedded overlay is laid out again in the outer overlay before the children are
            // rescaled.
            updateEmbeddedOverlay(embedRoot.getOverlay());
        }
        super.updateScale(newScale);
    }

    /**
     * A root widget marked as embedded and created without a parent presenter. Its play reports
     * are dropped, and its overlay layout is worked out against the outer root.
     */
    public class EmbedRootWidget extends RootWidget {

        public Rect screenRect;

        public boolean statEnabled = false;

        public EmbedRootWidget(CompositeItemPresenter parent, IContainerView parentPresenterView, IContainerView overlayView, boolean statEnabled) {
            super(parent, parentPresenterView, overlayView);
            this.setEmbeddedRoot(true);
            this.statEnabled = statEnabled;
        }

        @Override
        public void reportPlay(String key, String type, String group, float width, float height, boolean statEnabled, String clicksKey, long totalTime, int clicks, int plays, ImpressionData data) {

        }

        /**
         * The size is the model size times this root's compound scale. The position is the model's
         * root-relative origin times the same scale, plus this root's offsets times the outer
         * root's scale. For example, origin x 20 with scale 1.5 and offset left 10 with outer
         * scale 2 gives 20*1.5 + 10*2 = 50.
         */
        @Override
        public void setOverlayLayout(IView view, WidgetModel<?> widget) {
            RootWidget root = EmbedCreativeWidget.this.getParent().getRoot();
            LayoutScale layoutScale = this.getLayoutScale();
            float scaleH = layoutScale.getCompoundScaleX();
            float scaleV = layoutScale.getCompoundScaleY();

            LayoutScale rootLayoutScale = root.getLayoutScale();

            view.setDimensions(widget.width * scaleH, widget.height * scaleV);

            PointF pointF = widget.localToRoot(new PointF(0F, 0F));

            float x = pointF.x * scaleH + this.getRootOffsetLeft() * rootLayoutScale.getCompoundScaleX();
            float y = pointF.y * scaleV + this.getRootOffsetTop() * rootLayoutScale.getCompoundScaleY();
            view.setPosition(x, y);
        }

        @Override
        public Rect getScreenPixelRect() {

            // The rectangle is computed on the first call and cached for the life of this root.
            if (screenRect == null) {
                RootWidget root = EmbedCreativeWidget.this.getRoot();
                screenRect = root.getFullScreenPixelRect(EmbedCreativeWidget.this);
            }

            return screenRect;
        }

    }


}
