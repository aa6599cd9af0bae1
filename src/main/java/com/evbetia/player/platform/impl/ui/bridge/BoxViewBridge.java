/*
 * Adapts a LinearLayout to the box view interface and maps alignment onto the layout's gravity
 * through ViewBridge.alignToGravity.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import android.widget.LinearLayout;

import com.evbetia.player.ui.view.IBoxView;
import com.evbetia.player.ui.view.IView;

class BoxViewBridge extends ContainerViewBridge implements IBoxView {
    public BoxViewBridge(LinearLayout box) {
        super(box);
    }

    @Override
    public void setAlign(Alignment align) {
        ((LinearLayout) getView()).setGravity(ViewBridge.alignToGravity(align));
    }

    @Override
    public void setSpaceFill(IView view) {
    }
}
