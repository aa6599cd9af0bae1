/*
 * Presents a container view as an input capture view. Lifecycle, size and listener calls go
 * unchanged to the held InputCapture, while container operations come from ContainerViewBridge.
 */
package com.evbetia.player.platform.impl.ui.bridge;

import com.evbetia.player.platform.impl.ui.view.ContainerView;
import com.evbetia.player.ui.view.InputCapture;
import com.evbetia.player.ui.view.InputCaptureView;

public class CaptureViewBridge extends ContainerViewBridge implements InputCaptureView {
    /**
     * Set by the constructor; every capture method dereferences it.
     */
    public InputCapture capture;

    public CaptureViewBridge(ContainerView container, InputCapture capture) {
        super(container);
        this.capture = capture;
    }

    @Override
    public void start() {
        capture.start();
    }

    @Override
    public void stop() {
        capture.stop();
    }

    @Override
    public void destroy() {
        capture.destroy();
    }

    @Override
    public void updateSize(float widthDp, float heightDp, float displayScaleX, float displayScaleY) {
        capture.updateSize(widthDp, heightDp, displayScaleX, displayScaleY);
    }

    @Override
    public void setNotifyListener(InputCapture.CaptureNotifyListener listener) {
        capture.setNotifyListener(listener);
    }
}
