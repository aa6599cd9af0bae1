/*
 * Lets a widget know its container and root. The default layout scale is taken from the parent,
 * falling back to no scaling while the widget has no parent.
 */
package com.evbetia.player.ui.widget.base;

import com.evbetia.player.ui.widget.RootWidget;

public interface IWidgetChild {
    public void setParent(IWidgetContainer container);
    public IWidgetContainer getParent();
    public RootWidget getRoot();
    default public LayoutScale getLayoutScale() {
        IWidgetContainer parent = getParent();
        if (parent != null) {
            return getParent().getLayoutScale();
        } else {
            return LayoutScale.noScale();
        }
    }
}
