/*
 * Base presenter for widgets: builds a platform container view, lays it out from the model's size,
 * rotation, position and clipping, and repaints background and frame when they change. Each widget
 * is linked into a tree through its parent container and root widget, and layout scale and slide
 * switching are delegated up that parent chain.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.graphics.IFillData;
import com.evbetia.player.model.graphics.IStrokeData;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.ui.ModelPresenterBase;
import com.evbetia.player.ui.view.IContainerView;
import com.evbetia.player.ui.view.IView;
import com.evbetia.player.ui.widget.IWidget;
import com.evbetia.player.ui.widget.RootWidget;

import java.io.File;

import org.apache.commons.lang3.ObjectUtils;

public abstract class WidgetBase<Model extends WidgetModel<Model>>
    extends ModelPresenterBase<Model>
    implements IWidget<Model>, IWidgetChild
{
    /**
     * Root of the widget tree, taken from the parent in setParent and cleared by destroy.
     */
    private RootWidget                root;

    private IWidgetContainer          parent;

    protected IFillData               backgroundFill;

    protected File                    backgroundImage;

    protected IStrokeData             frameStroke;

    /**
     * False until a layout is applied to an existing container view, so updateLayout retries until
     * one exists.
     */
    private boolean                   layoutInitialized   = false;

    boolean                           isClipChildren      = false;

    public WidgetBase()
    {
    }

    @Override
    public IView createView(IView contextView, Model model)
    {
        final IView view = super.createView(contextView, model);
        // A fresh view always gets a full layout pass.
        updateLayout(true);
        return view;
    }

    @Override
    public boolean updateLayout(boolean reset)
    {
        // Returns true only when a layout was applied; without a container view the flag stays
        // false and nothing changes.
        if (!layoutInitialized || reset)
        {
            final IContainerView containerView = getPresenterView();

            if (containerView != null) {
                initViewLayout(containerView);
                updatePosition();

                layoutInitialized = true;
                containerView.setClipChildren(isClipChildren());
                return true;
            }
            layoutInitialized = false;
        }
        return false;
    }

    public void updatePosition()
    {
        getPresenterView().setPosition(getModel().getLeft(), getModel().getTop());
    }

    public void initViewLayout(IContainerView view)
    {
        final Model model = getModel();
        view.setDimensions(model.width, model.height);
        view.setRotation(model.rotation);
        initMargins(view);
    }

    public void initMargins(IContainerView view)
    {
        // The base class lifts margin restrictions; subclasses can override initMargins for other
        // margins.
        view.setUnresctrictedMargins();
    }

    @Override
    public void updateItemView(ModelUpdateInfo<? extends Model> updateInfo)
    {
        if (updateInfo.hasUpdate())
        {
            final Model model = getModel();

            // The last applied fill and stroke are cached, so the background is redrawn only when
            // either changes.
            if (!ObjectUtils.equals(model.backgroundFill, backgroundFill)
                || !ObjectUtils.equals(model.frameStroke, frameStroke)) {
                backgroundFill = model.backgroundFill;
                frameStroke = model.frameStroke;
                updateBackground();
            }
        }
    }

    public void updateBackground()
    {
        getPresenterView().setBackground(backgroundFill, frameStroke);
    }

    @Override
    public IContainerView createPresenterView(IView contextView)
    {
        return Platform.UI.createContainerView(contextView);
    }

    public void addViewWithMargins(IView view)
    {
        getPresenterView().addView(view);
    }

    public boolean isClipChildren() {
        return isClipChildren;
    }

    public void setClipChildren(boolean isClipChildren) {
        this.isClipChildren = isClipChildren;
    }

    /**
     * Returns color value incorporating source color RGB values with
     * provided alpha value.
     * @param color color for conversion.
     * @param alpha 0..1 percentage of alpha channel.
     * @return color value with the alpha channel applied
     */
    public static int getColorValue(int color, float alpha)
    {
        return ((int) (255.0f * alpha)) << 24 | color;
    }

    @Override
    public long getAutoDuration()
    {
        // Default duration of 0 for widgets without their own timing.
        return 0;
    }

    @Override
    public IWidgetContainer getParent() {
        return parent;
    }

    @Override
    public void destroy() {
        super.destroy();
        root = null;
        parent = null;
    }

    @Override
    public void setParent(IWidgetContainer parent) {
        // Reparenting logs an error but still proceeds, and the root always follows the new
        // parent.
        if (this.parent != null && parent != this.parent) {
            logError("setting parent second time, not expected");
        }
        this.parent = parent;
        this.setRoot(parent != null ? parent.getRoot() : null);
    }

    @Override
    public RootWidget getRoot() {
        return root;
    }

    public void setRoot(RootWidget root) {
        if (this.root != null && root != this.root) {
            logError("setting parent second time, not expected");
        }
        this.root = root;
    }

    public LayoutScale getLayoutScale() {
        final IWidgetContainer parent = getParent();
        // A widget without a parent uses no scaling.
        return parent != null ? parent.getLayoutScale() : LayoutScale.noScale();
    }

    public boolean switchToNextSlide() {
        final IWidgetContainer parent = getParent();
        // Without a parent there is no slide to switch to, so it reports false.
        if (parent != null) {
            return parent.switchToNextSlide();
        }
        return false;
    }

    @Override
    public void updatePosition(ModelUpdateInfo<? extends Model> updateInfo) {
        // Any position update triggers a full layout reset rather than only moving the view.
        updateLayout(true);
    }

}
