/*
 * Keeps the view drawn for a shape widget. Any model update redraws it once a presenter view
 * exists, and destroy detaches it before the base class tears down.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.widget.ShapeWidgetModel;
import com.evbetia.player.ui.view.IView;

/**
 * A widget that draws a shape; the platform subclass draws the shape view in updateBackground.
 */
public abstract class ShapeWidgetBase extends WidgetBase<ShapeWidgetModel> {

    /** the view showing the shape, or null when none is shown */
    protected IView viewBridge;

    /**
     * Draws the shape of the model again
     */
    @Override
    public abstract void updateBackground();

    @Override
    public void updateItemView(ModelUpdateInfo<? extends ShapeWidgetModel> updateInfo) {
        // the shape depends on more than fill and stroke (shape id, size), so any update redraws
        if (updateInfo.hasUpdate() && getPresenterView() != null) {
            updateBackground();
        }
    }

    /**
     * Nulling after detaching makes a second call, such as removeView followed by destroy, do
     * nothing.
     */
    public void removeView() {
        if (viewBridge != null) {
            viewBridge.removeFromParent();
            viewBridge = null;
        }
    }

    @Override
    public void destroy() {
        removeView();
        super.destroy();
    }
}
